/*
 * Loads a service card's detail entries from the server and shows each entry as one page of a
 * ViewPager. onCreate binds the pager and then starts the request, which posts the stored user's
 * uid with the "cardId" intent extra. The JSON reply is parsed into a result holding a list of
 * content/pic entries. An invalid result shows its message and an empty list shows a notice.
 * Otherwise the list goes to a FragmentPagerAdapter that builds one IndustryDetailFragment per
 * entry.
 */
package com.dordevio.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.BaseModel;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.fragment.IndustryDetailFragment;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class IndustryDetailActivity extends DefaultToolbarActivity {
    private ViewPager mViewPager;

    @Override
    public int getContentResId() {
        return R.layout.activity_industry_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager must be bound before the request starts, because the response callback sets
        // its adapter.
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        fillDataFromNet();
    }

    private void fillDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("cardId", getIntent().getStringExtra("cardId"));
        AsyncHttpHelper.post("api/get_service-card-detail.ashx", params, new ProgressResponseHandler(this) {
            @Override
            public void onResponseString(String responseString) {
                IndustryDetail.IndustryDetailResult result = GsonUtils.fromJson(responseString, IndustryDetail.IndustryDetailResult.class);
                // A null parse result falls through silently, with no toast and no adapter.
                if (result != null) {
                    if (!result.isValid())
                        Toast.makeText(mContext, result.message, Toast.LENGTH_SHORT).show();
                    else {
                        // A missing or empty list leaves the pager without an adapter, so the
                        // screen shows only the toast.
                        if (result.list == null || result.list.size() == 0) {
                            Toast.makeText(mContext, "暂无数据", Toast.LENGTH_LONG).show();
                        } else {
                            mViewPager.setAdapter(new IndustryDetailPageAdapter(getSupportFragmentManager(), result.list));
                        }
                    }
                }
            }
        });
    }

    /**
     * Plain holder filled by Gson; the content and pic fields take the matching JSON keys.
     */
    private class IndustryDetail {
        public String content;
        public String pic;

        public class IndustryDetailResult extends BaseModel {
            /**
             * The entries arrive under the JSON key "result" and not under "list".
             */
            @SerializedName("result")
            public List<IndustryDetail> list;
        }
    }

    private class IndustryDetailPageAdapter extends FragmentPagerAdapter {
        private List<IndustryDetail> dataList;

        public IndustryDetailPageAdapter(FragmentManager fm, List<IndustryDetail> data) {
            super(fm);
            dataList = data;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putString("pic", dataList.get(position).pic);
            bundle.putString("content", dataList.get(position).content);
            // Page numbers are 1-based and passed as strings with the total, so position 0 of 3
            // entries gives number "1" and count "3".
            bundle.putString("number", String.valueOf(position + 1));
            bundle.putString("count", String.valueOf(getCount()));
            IndustryDetailFragment fragment = new IndustryDetailFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }
    }

}
