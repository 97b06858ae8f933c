/*
 * Switches between three tabs hosted by FragmentTabActivity. Tabs 0 and 1 are StarListFragment
 * pages that differ only by a "status" argument of 0 or 1, and tab 2 is a web page for the stored
 * user's enquiries. Each tab's TextView click restyles all three labels and calls addFragment with
 * its index. mCurrentPosition starts at 0, matching the first addFragment call in onCreate, and
 * stops a tap on the active tab from rebuilding it.
 */
package com.dordevio.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.fragment.BaseFragment;
import com.dordevio.tlkj.ui.fragment.DefaultWebViewFragment;
import com.dordevio.tlkj.ui.fragment.StarListFragment;
import com.dordevio.tlkj.util.ActivityUtils;

public class ServiceStarActivity extends FragmentTabActivity {
    private  TextView mStarNow, mStarBefore, mStarQues;
    private  int mCurrentPosition;//当前tab标签位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // The views are bound before the first tab is added, and tab 0 is the one
        // mCurrentPosition's default already marks as active.
        addFragment(0);
    }

    @Override
    public int getContentResId() {
        return R.layout.activity_service_star;
    }


    private void initViews() {
        mStarNow = (TextView) findViewById(R.id.star_now);
        mStarBefore = (TextView) findViewById(R.id.star_before);
        mStarQues = (TextView) findViewById(R.id.star_ques);

        mStarNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the tab that is already active does nothing. Otherwise the tapped label
                // gets a blue drawable with white text, and the other two get a transparent
                // background with the normal footer colour.
                if(mCurrentPosition!=0) {
                    mCurrentPosition=0;
                    mStarNow.setBackgroundResource(R.drawable.btn_common_tab_blue);
                    mStarNow.setTextColor(mContext.getResources().getColor(android.R.color.white));
                    mStarBefore.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                    mStarBefore.setTextColor(mContext.getResources().getColor(R.color.footer_text_normal));
                    mStarQues.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                    mStarQues.setTextColor(mContext.getResources().getColor(R.color.footer_text_normal));
                    addFragment(0);
                }
            }
        });
        mStarBefore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCurrentPosition!=1) {
                    mCurrentPosition=1;
                    // The first tab uses btn_common_tab_blue, while the second and third use
                    // btn_common_tab_blue2.
                    mStarBefore.setBackgroundResource(R.drawable.btn_common_tab_blue2);
                    mStarBefore.setTextColor(mContext.getResources().getColor(android.R.color.white));
                    mStarNow.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                    mStarNow.setTextColor(mContext.getResources().getColor(R.color.footer_text_normal));
                    mStarQues.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                    mStarQues.setTextColor(mContext.getResources().getColor(R.color.footer_text_normal));
                    addFragment(1);
                }
            }
        });
        mStarQues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCurrentPosition!=2) {
                    mCurrentPosition=2;
                    mStarQues.setBackgroundResource(R.drawable.btn_common_tab_blue2);
                    mStarQues.setTextColor(mContext.getResources().getColor(android.R.color.white));
                    mStarNow.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                    mStarNow.setTextColor(mContext.getResources().getColor(R.color.footer_text_normal));
                    mStarBefore.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                    mStarBefore.setTextColor(mContext.getResources().getColor(R.color.footer_text_normal));
                    addFragment(2);
                }
            }
        });

    }
    @Override
    public Fragment createFragment(int i) {
        // Index 0 or 1 gives a StarListFragment with that value as "status", and index 2 gives a
        // DefaultWebViewFragment; any other index returns null.
        BaseFragment baseFragment=null;
        if(i == 0){
            baseFragment=new StarListFragment();
            Bundle bundle =new Bundle();
            bundle.putInt("status",0);
            baseFragment.setArguments(bundle);
            return baseFragment;
        }else if(i == 1){
            baseFragment=new StarListFragment();
            Bundle bundle =new Bundle();
            bundle.putInt("status",1);
            baseFragment.setArguments(bundle);
            return baseFragment;
        }else if (i==2){
            baseFragment=new DefaultWebViewFragment();
            Bundle bundle =new Bundle();
            // The uid is read from local storage each time this fragment is created, giving a URL
            // of the form SERVER_URL + "enquiry/?ukey=" + uid.
            bundle.putString("url",ActivityUtils.SERVER_URL + "enquiry/?ukey="+ User.getUserFromDb().uid);
            baseFragment.setArguments(bundle);
            return baseFragment;
        }
        return baseFragment;
    }
}
