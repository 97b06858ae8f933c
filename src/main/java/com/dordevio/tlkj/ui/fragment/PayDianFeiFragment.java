/*
 * Form for prepaying electricity. The button handler checks that the entered amount is an integer
 * from 100 to 10000 and passes it, with the memo text, to doJiaoDianFei. That method sends the
 * order request through Ion with a progress dialog shown. If the reply has code 1 and a non-empty
 * order value, it opens CMBWebActivity on the payment-selection page for that order; every other
 * outcome shows a toast.
 */
package com.dordevio.tlkj.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.CMBWebActivity;
import com.dordevio.tlkj.util.ActivityUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayDianFeiFragment extends BaseFragment {

    /**
     * Amount input; its text must parse as a whole number.
     */
    EditText editText;

    /**
     * Free-text memo, URL-encoded and sent as the _m parameter.
     */
    EditText editBeiZhu;

    Button button;

    @Override
    public int getContentResId() {
        return R.layout.fragment_paydianfei;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editText = (EditText) view.findViewById(R.id.edittext);

        editBeiZhu = (EditText) view.findViewById(R.id.editbeizhu);

        button = (Button) view.findViewById(R.id.btn);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = editText.getText().toString();

                // An empty field shows the same range hint as an out-of-range amount.
                if (TextUtils.isEmpty(str)) {
                    Toast.makeText(getActivity(), "请输入100-10000内的缴费数额", Toast.LENGTH_SHORT).show();
                } else {
                    int money;
                    // Non-numeric or overflowing input such as "abc" or "99999999999" throws,
                    // becomes -1 and so fails the range check below.
                    try {
                        money = Integer.parseInt(str);
                    } catch (NumberFormatException e) {
                        money = -1;
                    }

                    // Both bounds are inclusive: "100" and "10000" pass, "99" and "10001" show the
                    // hint.
                    if (money >= 100 && money <= 10000) {
                        doJiaoDianFei(money, editBeiZhu.getText().toString());
                    } else {
                        Toast.makeText(getActivity(), "请输入100-10000内的缴费数额", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Sends the order as query parameters. For example, money 250 is sent as _v=25000. The dialog
     * stays up until the callback runs.
     */
    private void doJiaoDianFei(int money, String beiZhu) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在提交...");
        progressDialog.show();
        // amount is sent in cents
        Ion.with(getActivity())
                .load(ActivityUtils.SERVER_URL + "api/post_addEletricOrder.ashx?ukey=" +
                        User.getUserFromDb().uid + "&_v=" + money * 100 + "&_m=" + Uri.encode(beiZhu))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The dialog is dismissed before any branch, so it closes on every
                        // outcome, including errors.
                        progressDialog.dismiss();

                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "错误...", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // A missing "code" reads as 0, so it takes the same path as a
                                // rejected order.
                                int code = jsonObject.optInt("code");
                                if (code != 1) {
                                    Toast.makeText(getActivity(), "订单提交失败...", Toast.LENGTH_SHORT).show();
                                } else {
                                    // A missing "result" array, or an empty one at get(0), throws
                                    // JSONException, which the catch below reports as a failed
                                    // order fetch.
                                    JSONArray jsonArray = jsonObject.getJSONArray("result");

                                    // The order identifier is the "Value" field of the first array
                                    // element; optString gives an empty string when the field is
                                    // missing.
                                    String value = ( (JSONObject) jsonArray.get(0) ).optString("Value");

                                    if (TextUtils.isEmpty(value)) {
                                        Toast.makeText(getActivity(), "订单获取失败...", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The order identifier and the user's uid are placed in
                                        // the payment-page URL, and electir=1 marks it as an
                                        // electricity order.
                                        startActivity(new Intent(getActivity(), CMBWebActivity.class)
                                                .putExtra("title", "预存电费")
                                                .putExtra("url", ActivityUtils.SERVER_URL + "api/payTypeSel.aspx?ukey=" +
                                                User.getUserFromDb().uid + "&electir=1&order=" + value));
                                    }
                                }
                            } catch (JSONException e1) {
                                // Any malformed reply ends here with the same "order fetch failed"
                                // toast as an empty order value.
                                e1.printStackTrace();
                                Toast.makeText(getActivity(), "订单获取失败...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }
}
