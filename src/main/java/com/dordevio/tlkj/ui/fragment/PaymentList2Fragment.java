/*
 * Shows payment rows built from a serialized list of Pay records passed in the fragment arguments
 * under "pay". onActivityCreated binds the list view, reads that list and hands it to setAdapter,
 * which turns each Pay into an OwnerFee row for PaymentListAdapter. fillDataFromNet can instead
 * fetch rows from the server and swap in a new adapter. Both paths feed the same adapter, Holder
 * and OwnerFee classes.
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
import com.dordevio.tlkj.data.model.Pay;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.adapter.BaseListAdapter;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class PaymentList2Fragment extends BaseFragment {
    private ListView mListView;


    @Override
    public int getContentResId() {
        return R.layout.fragment_list_view2;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = (ListView)getView().findViewById(R.id.list_view);
        // The argument must hold a Serializable List of Pay; the raw cast is unchecked, so a wrong
        // element type only surfaces when setAdapter reads an element.
        List<Pay> pays = (List) getArguments().getSerializable("pay");

        setAdapter(pays);
    }

    private void setAdapter(List<Pay> pays) {
        // One OwnerFee per Pay, in the same order, so row positions match the source list.
        List<OwnerFee> ownerFee = new ArrayList<OwnerFee>();
        for (int i = 0; i < pays.size(); i++) {

            OwnerFee fee = new OwnerFee();
            fee.Title = pays.get(i).Title;
            // A Money of 12.5 gives the yuan sign followed by "12.5"; String.valueOf prints the
            // value with no rounding or formatting.
            fee.Fee = "￥"+String.valueOf(pays.get(i).Money);

            if (pays.get(i).TypeName.contains("水费")) {
                fee.logDt_STR = "起止方数:"+pays.get(i).Opt1+" 一";
                fee.logDt_STR2 = pays.get(i).Opt2;
            } else {
                // Other rows get an empty detail line and leave logDt_STR2 null, and a TextView
                // shows null text as empty.
                fee.logDt_STR = "";
            }


            ownerFee.add(fee);
        }
        PaymentListAdapter adapter = new PaymentListAdapter(getActivity(), ownerFee);
        mListView.setAdapter(adapter);
    }

    /**
     * Sends ukey, the fixed range 0 to 100, the typeid argument and the given date. A null parse
     * result or an empty list keeps the current adapter, and an invalid result only shows its
     * message.
     */
    public void fillDataFromNet(String date) {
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
            // A recycled row already carries its Holder as its tag, so findViewById runs only when
            // a new row is inflated.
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

            // Fields land on views whose ids differ from the field names: Title in status, Fee in
            // date, logDt_STR in detail, logDt_STR2 in money.
            OwnerFee item = (OwnerFee) getItem(position);
            holder.status.setText(item.Title);
            holder.date.setText(item.Fee);
            holder.detail.setText(item.logDt_STR);
            holder.money.setText(item.logDt_STR2);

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
        public String logDt_STR2;
        public String Title;
        public String Fee;

        /**
         * Gson fills list from the JSON key "result"; isValid and message come from BaseModel.
         */
        public class OwnerFeeResult extends BaseModel {
            @SerializedName("result")
            public List<OwnerFee> list;
        }
    }
}
