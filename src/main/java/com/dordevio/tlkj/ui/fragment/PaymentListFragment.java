/*
 * Fetches fee records from the server and lists them under a fixed header. onActivityCreated adds
 * the header, then calls fillDataFromNet with an empty date. Each usable response builds a new
 * PaymentListAdapter over the parsed OwnerFee rows and replaces the list's adapter. The nested
 * Holder and OwnerFee classes serve only that adapter and the response parsing.
 */
package com.dordevio.tlkj.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.BaseModel;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.adapter.BaseListAdapter;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class PaymentListFragment extends BaseFragment {
    private ListView mListView;


    @Override
    public int getContentResId() {
        return R.layout.fragment_list_view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = (ListView)getView().findViewById(R.id.list_view);
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.view_payment_header, null);
        // The header goes in before any adapter is set, since older ListView versions require
        // addHeaderView to come before setAdapter.
        mListView.addHeaderView(headerView);
        // 获取数据
        fillDataFromNet("");
    }

    // 从网络获取日期区间已经缴费记录
    public void fillDataFromNet(String date) {
        // Every request asks for indices 0 to 100 and passes the date unchanged, so the first call
        // sends an empty date.
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("startindex", "0");
        params.put("endindex", "100");
        params.put("typeid", getArguments().getString("typeid"));
        params.put("date", date);

        AsyncHttpHelper.post("api/get_ownerfee.ashx", params, new ProgressResponseHandler(getActivity(), "正在请求..") {
            @Override
            public void onResponseString(String responseString) {
                Log.d("PaymentListFragment", "result=" + responseString);
                OwnerFee.OwnerFeeResult result = GsonUtils.fromJson(responseString, OwnerFee.OwnerFeeResult.class);
                // An unparsable body leaves the list silently as it was, an invalid result shows
                // the server message, and an empty list also keeps the previous rows.
                if (result == null) {
                    return;
                }
                if (!result.isValid()) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (result.list == null || result.list.size() == 0) {
                    return;
                }
                Log.d("PaymentListFragment", "result.size=" + result.list.size());

                PaymentListAdapter adapter = new PaymentListAdapter(getActivity(), result.list);
                mListView.setAdapter(adapter);
            }
        });
    }


    private class PaymentListAdapter extends BaseListAdapter {
        public PaymentListAdapter(Context context, List list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Inflation and view lookup happen only for new rows; recycled rows reuse the Holder
            // stored in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_payment, null);
                holder = new Holder();
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.detail = (TextView) convertView.findViewById(R.id.detail);
                holder.money = (TextView) convertView.findViewById(R.id.money);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Title goes to detail, Fee to money and logDt_STR to date, while status is never set
            // here. String.valueOf turns a null Fee into the text "null".
            OwnerFee item = (OwnerFee) getItem(position);
            holder.detail.setText(item.Title);
            holder.money.setText(String.valueOf(item.Fee));
            holder.date.setText(item.logDt_STR);

            return convertView;
        }
    }

    private class Holder {
        public TextView detail;
        public TextView money;
        public TextView date;
        public TextView status;
    }

    private class OwnerFee {
        public String logDt_STR;
        public String Title;
        public String Fee;

        /**
         * Gson maps the JSON array under "result" onto list; isValid and message are inherited
         * from BaseModel.
         */
        public class OwnerFeeResult extends BaseModel {
            @SerializedName("result")
            public List<OwnerFee> list;
        }
    }
}
