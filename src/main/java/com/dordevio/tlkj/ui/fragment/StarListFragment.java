/*
 * Shows a pull-to-refresh list of service stars fetched from the server, with a vote button on
 * each row while the fragment's status argument is 0. onViewCreated reads the argument and binds
 * the views, and onActivityCreated wires the refresh gesture and starts the first load, so the
 * views exist before any request runs. fillDataFromNet posts a fixed range, the status and the
 * stored user's uid, then builds a fresh StarAdapter from the parsed stars after a 1.5 second
 * delay. A row's button calls startVote, which posts that star's ID and season and reports the
 * outcome in a toast.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.data.model.Star;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.data.model.datalist.Stars;
import com.dordevio.tlkj.ui.adapter.BaseListAdapter;
import com.dordevio.tlkj.util.ActivityUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管家评选
 */
public class StarListFragment extends BaseFragment {
    private View mLoadingView;
    private ListView mListView;
    /**
     * Read from the "status" argument, sent with every list request and checked in getView to show
     * or hide the vote buttons.
     */
    private int status = 0; //0： 未投票，
    // 1:已投票
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public int getContentResId() {
        return R.layout.fragment_star_list;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() must not be null here, so the fragment has to be created with a Bundle; a
        // Bundle without the "status" key gives 0, which shows the vote buttons.
        status = getArguments().getInt("status");
        mSwipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mLoadingView = view.findViewById(R.id.loading);
        mListView = (ListView) view.findViewById(R.id.list_view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each pull repeats the whole request, and a successful result replaces the adapter rather
        // than adding to it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fillDataFromNet();
            }
        });

        fillDataFromNet();
    }


    public void fillDataFromNet() {
        // With no stored user the spinner is stopped and no request is made, so the list keeps
        // whatever it showed before.
        if (User.getUserFromDb() == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        RequestParams params = new RequestParams();
        // The range 1 to 100 is fixed, so there is no paging; the range goes as strings, while
        // seasonid 0 and the status go as ints.
        params.put("startindex", "1");
        params.put("endindex", "100");
        params.put("seasonid", 0);
        params.put("status", status);
        params.put("ukey", User.getUserFromDb().uid);
        AsyncHttpHelper.post("api/get_service-star.ashx", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // An empty body is sent on to onFailure below, so it ends the same way a network
                // error does.
                if (!TextUtils.isEmpty(responseString)) {
                    Log.d("StarFragment", "onSuccess"+responseString);
                    // The list is only shown after a 1500 ms delay; the views are touched when it
                    // fires, but the adapter is set only if the fragment still has an activity.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            if(mSwipeRefreshLayout.isRefreshing())
                            {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            mListView.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);

                            // A null or empty parse result shows the no-data toast and returns,
                            // leaving any earlier adapter in place.
                            ArrayList<Star> stars = Stars.fromJson(responseString);
                            if (stars == null || stars.size() == 0) {
                                if(getActivity()!=null)
                                {
                                    Toast.makeText(getActivity(), "暂无数据..",
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            Log.d("StarFragment", "stars.size=" + stars.size());
                            if(getActivity()!=null)
                            {
                                StarAdapter adapter = new StarAdapter(getActivity(), stars);
                                mListView.setAdapter(adapter);
                            }
                        }
                    }, 1500);
                } else {
                    // The throwable is null on this path because no exception occurred.
                    onFailure(statusCode, headers, responseString, null);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                if(mSwipeRefreshLayout.isRefreshing())
                {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                mListView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                if(getActivity()!=null)
                {
                    Toast.makeText(getActivity(), "获取失败，请检查网络连接", Toast.LENGTH_LONG).show();
                }

            }
            @Override
            public void onStart() {
                // Hides the list and shows the loading view; the delayed success runnable and
                // onFailure both undo this.
                mListView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Uses mInflater and mContext from BaseListAdapter and reads the enclosing fragment's status,
     * so button visibility follows the status current when each row is bound.
     */
    private class StarAdapter extends BaseListAdapter {
        public StarAdapter(Context context, List data) {
            super(context, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final Holder holder;
            // A fresh row is inflated only when there is nothing to recycle; recycled rows reuse
            // the Holder stored in their tag, which skips the findViewById lookups.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.item_service_star, null);
                holder = new Holder();
                holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                holder.titleTev = (TextView) view.findViewById(R.id.title_tev);
                holder.descriptionTev = (TextView) view
                        .findViewById(R.id.description_tev);
                holder.numberTev = (TextView) view.findViewById(R.id.number_tev);
                holder.voteBut = (Button) view.findViewById(R.id.vote_but);
                view.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final Star star = (Star) getItem(position);
            holder.titleTev.setText("姓名：" + star.YGXM + "    工号：" + star.YGID);
            holder.descriptionTev.setText("描述：");
            holder.numberTev.setText("总票数：" + star.voteNum);
            // Removing the URL from Picasso's memory cache before loading makes each bind fetch
            // the photo again, so a new photo saved under the same path shows up.
            Picasso.with(mContext).invalidate(ActivityUtils.SERVER_URL + star.photo);

            //加载图片
            Picasso.with(mContext).load(ActivityUtils.SERVER_URL + star.photo).error(R.drawable.ic_launcher).placeholder(R.drawable.ic_launcher).into(holder.avatar);
            holder.voteBut.setText("给TA\n投票");
            // The listener is set again on every bind so that a recycled row votes for the star it
            // now shows, not the one it was first built for.
            holder.voteBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startVote(star);
                }
            });
            if (status == 0) {
                holder.voteBut.setVisibility(View.VISIBLE);
            } else {
                holder.voteBut.setVisibility(View.GONE);
            }
            return view;
        }

        private class Holder {
            public ImageView avatar;
            public TextView titleTev;
            public TextView descriptionTev;
            public TextView numberTev;
            public Button voteBut;
        }
    }

    /**
     * Sends one vote and only reports the result; the list is not reloaded, so the vote count
     * shown stays as it was.
     */
    private void startVote(final Star star) {
        RequestParams params = new RequestParams();
        params.put("starId", star.ID);
        params.put("seasonId", star.SeasonID);
        params.put("ukey", User.getUserFromDb().uid);
        AsyncHttpHelper.post("api/post_service-star-vote.ashx", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                Log.d("StarFragment", "onFailure"+responseString);
                Toast.makeText(StarListFragment.this.getActivity(), "投票失败，请检查网络连接", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("StarFragment", "onSuccess" + responseString);
                try {
                    JSONObject object = new JSONObject(responseString);
                    // optString returns an empty string for a missing key, so the equals check
                    // runs even when "code" is absent; any code other than "1" counts as a
                    // rejection.
                    if (object.optString("code").equals("1")) {
                        Toast.makeText(StarListFragment.this.getActivity(), "投票成功", Toast.LENGTH_SHORT).show();
                    } else {
                        String msg = object.optString("message");
                        // A rejection with no message shows nothing, and a body that is not JSON
                        // is only printed.
                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(StarListFragment.this.getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
