/*
 * A payment screen with three tabs (bills due, history and the third tab), where each tab's
 * TextView switches fragments through addFragment. On create it posts the user's uid to
 * api/get_pay.ashx. When a non-empty successful answer arrives, it stores the bill list and shows
 * tab 0, whose fragment receives that list as the "pay" argument. Until then no tab fragment is
 * added, and after a failed or empty response tab 0 appears only when the user taps it.
 */
package com.dordevio.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.Pay;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.fragment.PayDianFeiFragment;
import com.dordevio.tlkj.ui.fragment.PaymentList2Fragment;
import com.dordevio.tlkj.ui.fragment.PaymentListFragment;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 缴费: 待缴账单, 缴费记录, 预存电费.
 */
public class Payment2Activity extends FragmentTabActivity {
    private TextView[] mTabs;
    /**
     * Starts at 0, matching the tab that fillDataFromNet shows once the bills arrive.
     */
    private int mCurrentPosition;//当前tab标签位置
    private List<Pay> mPayList = new ArrayList<Pay>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        fillDataFromNet();
    }

    @Override
    public int getContentResId() {
        return R.layout.activity_payment2;
    }

    private void initViews() {
        mTabs = new TextView[]{(TextView) findViewById(R.id.pay_bill),
                (TextView) findViewById(R.id.pay_history), (TextView) findViewById(R.id.pay_dianfei)};
        for (int i = 0; i < mTabs.length; i++) {
            final int position = i;
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the current tab does nothing; any other tap restyles all three tabs
                    // and switches the fragment.
                    if (mCurrentPosition != position) {
                        mCurrentPosition = position;
                        for (int j = 0; j < mTabs.length; j++) {
                            if (j == position) {
                                // The selected first tab uses btn_common_tab_blue and any other
                                // selected tab uses btn_common_tab_blue2; unselected tabs turn
                                // transparent with footer_text_normal text.
                                mTabs[j].setBackgroundResource(j == 0 ? R.drawable.btn_common_tab_blue : R.drawable.btn_common_tab_blue2);
                                mTabs[j].setTextColor(mContext.getResources().getColor(android.R.color.white));
                            } else {
                                mTabs[j].setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                                mTabs[j].setTextColor(mContext.getResources().getColor(R.color.footer_text_normal));
                            }
                        }
                        addFragment(position);
                    }
                }
            });
        }
    }

    //获取待缴账单并显示第一个标签
    private void fillDataFromNet() {
        RequestParams params = new RequestParams();
        // The stored user's uid is sent as "ukey".
        params.put("ukey", User.getUserFromDb().uid);
        AsyncHttpHelper.post("api/get_pay.ashx", params, new ProgressResponseHandler(mContext, "正在获取") {
            @Override
            public void onResponseString(String responseString) {
                Pay.PayResult result = GsonUtils.fromJson(responseString, Pay.PayResult.class);
                // A null result means Gson could not parse the body, and an invalid one only shows
                // its message; in both cases mPayList keeps its earlier contents.
                if (result != null) {
                    if (!result.isValid()) {
                        Toast.makeText(mContext, result.message, Toast.LENGTH_LONG).show();
                    } else if (result.list != null) {
                        mPayList = result.list;
                    }
                }
                // Tab 0 is added only if it is still current. If the user has moved to another tab
                // in the meantime, tab 0 is created on a later tap with whatever list exists by
                // then.
                if (mCurrentPosition == 0) {
                    addFragment(0);
                }
            }
        });
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        if (position == 0) {
            fragment = new PaymentList2Fragment();
            // The list goes into the bundle as Serializable, so the cast needs mPayList's runtime
            // list class to be serializable, as the initial ArrayList is.
            bundle.putSerializable("pay", (Serializable) mPayList);
        } else if (position == 1) {
            fragment = new PaymentListFragment();
            // The history tab gets an empty "typeid", and the third tab gets an empty bundle.
            bundle.putString("typeid", "");
        } else {
            fragment = new PayDianFeiFragment();
        }
        fragment.setArguments(bundle);
        return fragment;
    }
}
