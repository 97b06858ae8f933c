/*
 * Loads the service cards for one type id and shows them in a RecyclerView with pull-to-refresh.
 * onViewCreated reads "typeid" and binds the views, and onActivityCreated sets up the layout
 * manager and starts the first fetch. The request's onStart hides the list behind a loading view.
 * On success, after 1.5 seconds, the parsed Industry list is wrapped in a new adapter; on failure
 * a toast is shown. Each card shows name, address, content, phone and image. Tapping the call icon
 * opens the dialer, and tapping the image opens IndustryDetailActivity for that card's id.
 */
package com.dordevio.tlkj.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.data.model.Industry;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.IndustryDetailActivity;
import com.dordevio.tlkj.util.ActivityUtils;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.apache.http.Header;

public class IndustryListFragment extends BaseFragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mRecyclerView;

    private View mLoadingView;

    /**
     * Type id from the arguments, sent with every request so the list shows only that category.
     */
    private String typeid;

    @Override
    public int getContentResId() {
        return R.layout.fragment_industry_list2;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() must be non-null; a missing "typeid" key yields null, which is then sent
        // as the request value.
        typeid = getArguments().getString("typeid");
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mLoadingView = view.findViewById(R.id.loading);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // Each swipe reruns the full fetch, and the callbacks stop the spinner when it finishes.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fillDataFromNet();
            }
        });
    }

    /**
     * onViewCreated has already bound the fields by this point, so the layout manager can be set
     * and the first fetch started.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        initRecyclerView();
        fillDataFromNet();
    }

    public void fillDataFromNet() {
        // With no stored user the fetch is skipped, but a spinner started by a swipe is still
        // stopped.
        if (User.getUserFromDb() == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        // The range is sent as the strings "1" to "100", together with the user's uid and the type
        // id.
        params.put("endindex", "100");
        params.put("typeid", typeid);
        params.put("startindex", "1");
        AsyncHttpHelper.post("api/get_service-card.ashx", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Only a swipe-started load has a running spinner to stop.
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                mRecyclerView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                // getActivity() is null if the fragment was detached before the response arrived;
                // the toast is skipped then.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "获取失败，请检查网络连接", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // An empty or null body is routed through onFailure with a null throwable.
                if (!TextUtils.isEmpty(responseString)) {
                    Log.d("IndustryListFragment", "onSuccess" + responseString);
                    // The UI update runs 1500 ms after the response on a Handler bound to the
                    // current thread's looper, so the loading view stays visible at least that
                    // long.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            Industry.IndustryResult result = GsonUtils.fromJson(responseString, Industry.IndustryResult.class);
                            if (result != null) {
                                // An invalid result shows the server's message; if parsing yields
                                // null, nothing further is shown.
                                if (!result.isValid()) {
                                    if (getActivity() != null)
                                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                                } else {
                                    if (getActivity() != null) {
                                        // An empty list only shows a toast, and any adapter from
                                        // an earlier load stays in place.
                                        if (result.list == null || result.list.size() == 0) {
                                            Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_LONG).show();
                                        } else {
                                            // Each load replaces the adapter rather than adding to
                                            // it.
                                            IndustryListAdapter adapter =
                                                    new IndustryListAdapter(getActivity(), result.list);
                                            mRecyclerView.setAdapter(adapter);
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
                // Hidden until the success or failure handler makes the list visible again.
                mRecyclerView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initRecyclerView() {
        // With 300 extra pixels of layout space, cards just outside the viewport are laid out and
        // bound early, so their images start loading before the user scrolls to them.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        mRecyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Static, so it keeps no reference to the fragment; it looks up each card's views once at
     * creation.
     */
    public static class IndustryListViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;

        public TextView cTitle;

        public TextView cAddr;

        public TextView cContent;

        public TextView cTel;

        public View numberLayout;

        public ImageView call;

        public IndustryListViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            cTitle = ((TextView) itemView.findViewById(R.id.title));
            cAddr = ((TextView) itemView.findViewById(R.id.address));
            cContent = ((TextView) itemView.findViewById(R.id.content));
            cTel = ((TextView) itemView.findViewById(R.id.number));
            numberLayout = itemView.findViewById(R.id.number_layout);
            call = ((ImageView) itemView.findViewById(R.id.call));
        }
    }

    /**
     * Inner (non-static) class, so it can use the fragment's getActivity() and startActivity. It
     * holds the parsed list directly.
     */
    private class IndustryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Industry> industryList;

        public IndustryListAdapter(Context context, List<Industry> list) {
            industryList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself; passing the
            // parent still lets the layout params apply.
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_industry2, viewGroup, false);
            return new IndustryListViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            IndustryListViewHolder holder = (IndustryListViewHolder) viewHolder;
            // An alpha of 200 out of 255 makes the phone strip background and call icon slightly
            // translucent over the image.
            holder.numberLayout.getBackground().setAlpha(200);
            holder.call.getDrawable().setAlpha(200);
            holder.cTitle.setText("名称：" + industryList.get(position).cTitle);
            holder.cAddr.setText("地址：" + industryList.get(position).cAddr);
            // The address and content fields scroll inside their own bounds instead of growing the
            // card.
            holder.cAddr.setMovementMethod(ScrollingMovementMethod.getInstance());
            holder.cContent.setText("内容：" + industryList.get(position).cContent);
            holder.cContent.setMovementMethod(ScrollingMovementMethod.getInstance());
            holder.cTel.setText(industryList.get(position).cTel);
            // The card's cImg is appended to the server base address to form the image URL.
            Picasso.with(getActivity()).load(ActivityUtils.SERVER_URL_NO_SEPARATOR + industryList.get(position).cImg).into(holder.imageView);

            // Copied into a final local so the click listener dials the number of the item bound
            // here.
            final String number = industryList.get(position).cTel;
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                    startActivity(intent);
                }
            });

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail screen receives a fixed title and the card's cId, read at tap
                    // time using the position captured at bind.
                    Intent intent = new Intent(getActivity(), IndustryDetailActivity.class);
                    intent.putExtra("title", "居家服务");
                    intent.putExtra("cardId", industryList.get(position).cId);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null or empty list counts as zero items, so the RecyclerView shows nothing rather
            // than failing.
            return (industryList == null || industryList.size() == 0) ? 0 : industryList.size();
        }
    }
}
