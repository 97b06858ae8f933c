/*
 * Loads a list of industry categories from the server, then shows an IndustryListFragment for the
 * selected category, using the category's id as the "typeid" argument. mCurrentPosition is shared
 * by the two tab-like labels, which pick positions 0 and 1, and by a single-choice dialog that can
 * pick any category; each path calls addFragment only when the position actually changes.
 * createFragment indexes mTypeList, so fragments can only be built once fillDataFromNet has stored
 * a non-empty list.
 */
package com.dordevio.tlkj.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.BaseModel;
import com.dordevio.tlkj.ui.fragment.IndustryListFragment;
import com.dordevio.tlkj.util.GsonUtils;

import java.util.List;

public class IndustryActivity extends FragmentTabActivity {

    //当前选定的类别
    private int mCurrentPosition;
    //当前类别集合
    private List<IndustryType> mTypeList;
    //the current support.
    private TextView mStarNow;
//  the history support.
    private TextView mStarBefore;
    //当前分类的列表view.
    private TextView mTypeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        fillDataFromNet();
    }

    @Override
    public int getContentResId() {
        return R.layout.activity_industry;
    }

    private void initViews() {
        mStarNow = (TextView)findViewById(R.id.star_now);
        mStarBefore = (TextView)findViewById(R.id.star_before);
        mStarNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first label selects position 0: it takes the blue background and white text,
                // while the other label is reset to transparent with normal text.
                if (mCurrentPosition != 0) {
                    mCurrentPosition = 0;
                    mStarNow.setBackgroundResource(R.drawable.btn_common_tab_blue);
                    mStarNow.setTextColor(mContext.getResources().getColor(
                            android.R.color.white));
                    mStarBefore.setBackgroundColor(mContext.getResources().getColor(
                            android.R.color.transparent));
                    mStarBefore.setTextColor(mContext.getResources().getColor(R.color.footer_text_normal));
                    addFragment(0);
                }
            }

        });

        mStarBefore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Position 1 is only reachable when at least two categories were loaded, so
                // createFragment never indexes past the list here.
                if (mCurrentPosition != 1 && mTypeList != null && mTypeList.size() > 1) {
                    mCurrentPosition = 1;
                    mStarBefore.setBackgroundResource(R.drawable.btn_common_tab_blue2);
                    mStarBefore.setTextColor(mContext.getResources().getColor(
                            android.R.color.white));
                    mStarNow.setBackgroundColor(mContext.getResources().getColor(
                            android.R.color.transparent));
                    mStarNow.setTextColor(mContext.getResources().getColor(R.color.footer_text_normal));
                    addFragment(1);
                }
            }
        });

        mTypeTextView = (TextView)findViewById(R.id.type_text);

        findViewById(R.id.type_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog lists every category title and pre-checks mCurrentPosition; for
                // example with three categories and position 2 selected, the third title starts
                // checked.
                if (mTypeList != null && mTypeList.size() > 0) {
                    String[] chooseItems = new String[mTypeList.size()];
                    for (int i = 0; i < chooseItems.length; i++) {
                        chooseItems[i] = mTypeList.get(i).title;
                    }

                    new AlertDialog.Builder(mContext)
                    .setTitle("选择类别:")
                    .setSingleChoiceItems(chooseItems,//
                            mCurrentPosition,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Picking the current category only dismisses the dialog. Any
                                    // other choice swaps the fragment and updates the label text
                                    // with its trailing arrow.
                                    if (mCurrentPosition != which) {
                                        mCurrentPosition = which;
                                        addFragment(which);
                                        mTypeTextView.setText(mTypeList.get(which).title + "       ▼");
                                    }
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
    }

    @Override
	public Fragment createFragment(int position) {
        IndustryListFragment fragment = new IndustryListFragment();
        // The position is an index into mTypeList, so callers must pass a value below its size.
        String typeId = mTypeList.get(position).id;
        //传递参数
        Bundle bundle = new Bundle();
        bundle.putString("typeid", typeId);
        fragment.setArguments(bundle);
        return fragment;
    }

//    获取类别列表并显示第一个类别
    public void fillDataFromNet() {
        // The request sends no parameters, and the handler shows progress text while it is
        // pending.
        AsyncHttpHelper.get("api/get_CardCategory.ashx", null, new ProgressResponseHandler(mContext,"正在获取") {

            @Override
            public void onResponseString(String responseString) {
                IndustryType.IndustryTypeResult result = GsonUtils.fromJson(responseString, IndustryType.IndustryTypeResult.class);
                if (result != null) {
                    // An invalid result only shows the server's message. An empty or missing list
                    // leaves mTypeList as it was and shows no fragment.
                    if (!result.isValid()) {
                        Toast.makeText(mContext, result.message, Toast.LENGTH_LONG).show();

                    } else if (result.list != null && result.list.size() > 0) {
                        // The list is stored before addFragment(0) because createFragment reads
                        // mTypeList.
                        mCurrentPosition = 0;
                        mTypeList = result.list;
                        addFragment(0);

                        mTypeTextView.setText(mTypeList.get(0).title + "       ▼");
                    }
                }
            }
        });
    }

    /**
     * Gson target for one category. IndustryTypeResult wraps the response, taking its validity
     * check and message from BaseModel.
     */
    public class IndustryType {
        public String id;
        public String title;

        public class IndustryTypeResult extends BaseModel {
            /**
             * Maps the JSON "result" array onto list.
             */
            @SerializedName("result")
            public List<IndustryType> list;
        }
    }
}
