/*
 * Fetches the signed-in user's list of complaint records from the server and shows them in a
 * ListView with pull-to-refresh. onActivityCreated binds the three view fields, registers the
 * refresh listener and triggers the first load; each later swipe runs the same fillDataFromNet.
 * The request's onStart swaps the list for a loading view. On success, after a 1.5 second delay,
 * the JSON is parsed and a fresh adapter is set; on failure the list comes back and a toast is
 * shown. The fields are shared between the lifecycle code and these asynchronous callbacks.
 */
package com.dordevio.tlkj.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.data.model.Suggest;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.adapter.BaseListAdapter;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;

public class ComplainListFragment extends BaseFragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView mListView;

    /**
     * Loading indicator shown in place of mListView while a request runs; every handler below sets
     * the two views' visibility as a pair.
     */
    private View mLoadingView;

    @Override
    public int getContentResId() {
        return R.layout.fragment_complain_list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up from the fragment's root view, so this must run after the content
        // view exists.
        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        mListView = (ListView) getView().findViewById(R.id.list_view);
        mLoadingView = getView().findViewById(R.id.loading);
        // Start with the list showing; only the request's onStart switches to the loading view.
        mListView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        // A swipe starts the refresh spinner; each exit path of fillDataFromNet or its callbacks
        // stops it again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fillDataFromNet();
            }
        });

        fillDataFromNet();
    }

    public void fillDataFromNet() {
        // With no stored user no request is sent, but a spinner started by a swipe is still
        // cleared so it does not keep spinning.
        if (User.getUserFromDb() == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        // The user's uid is sent as ukey, along with the range 0 to 100.
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("startindex", 0);
        params.put("endindex", 100);
        params.put("type", "");
        AsyncHttpHelper.post("api/get_suggestionlist.ashx", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The spinner is only running if a swipe started this load; the initial load has
                // none to stop.
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                mListView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                // The callback can arrive after the fragment has been detached, when getActivity()
                // returns null and no toast can be shown.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "获取失败，请检查网络连接", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A null or empty body counts as a failure: it goes to onFailure with a null
                // throwable, which shows the network error toast.
                if (!TextUtils.isEmpty(responseString)) {
                    Log.d("ComplainListFragment", "onSuccess" + responseString);
                    // The Handler is bound to the current thread's looper, and the UI update runs
                    // 1500 ms later, so the loading view stays up at least that long after the
                    // response.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            mListView.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            // If parsing yields null, nothing more happens; the loading view has
                            // already been hidden above.
                            Suggest.SuggestResult result = GsonUtils.fromJson(responseString, Suggest.SuggestResult.class);
                            if (result != null) {
                                // A result that is not valid shows the server's own message
                                // instead of any list.
                                if (!result.isValid()) {
                                    if (getActivity() != null)
                                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                                } else {
                                    if (getActivity() != null) {
                                        // A valid but empty list only shows the "no data" toast,
                                        // and any adapter from an earlier load stays on the list.
                                        if (result.list == null || result.list.size() == 0) {
                                            Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_LONG).show();
                                        } else {
                                            // Each successful load builds a new adapter and
                                            // replaces the old one, rather than appending rows.
                                            ComplainListAdapter adapter =
                                                    new ComplainListAdapter(getActivity(), result.list);
                                            mListView.setAdapter(adapter);
                                        }
                                    }
                                }
                            }
                        }
                    }, 1500);
                } else {
                    onFailure(statusCode, headers, responseString, null);
                }
            }

            @Override
            public void onStart() {
                // Runs when the request begins: the list is hidden until one of the handlers above
                // restores it.
                mListView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Row adapter over the parsed records. The list, mInflater and getItem come from
     * BaseListAdapter.
     */
    private class ComplainListAdapter extends BaseListAdapter {

        public ComplainListAdapter(Context context, List list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Inflate and look up the four TextViews only for a new row; a recycled row gets its
            // cached Holder back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_complain, parent, false);
                holder = new Holder();
                holder.time = ((TextView) convertView.findViewById(R.id.time));
                holder.type = ((TextView) convertView.findViewById(R.id.type));
                holder.address = ((TextView) convertView.findViewById(R.id.address));
                holder.content = ((TextView) convertView.findViewById(R.id.content));
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Items are cast to Suggest, so the adapter must be built from result.list of a
            // SuggestResult.
            Suggest item = (Suggest) getItem(position);
            holder.time.setText("时间:" + item.TJSJ);
            holder.type.setText("投诉类型:" + item.TypeName);
            // The address row shows only its label; no field of the item is appended.
            holder.address.setText("地点:");
            holder.content.setText("内容:" + item.Content);
            return convertView;
        }
    }

    /**
     * Per-row cache of the four TextViews, stored as the row view's tag.
     */
    private class Holder {
        public TextView time;
        public TextView type;
        public TextView address;
        public TextView content;
    }
}
