/*
 * Shows a repair-request form with a type picker, title and content fields, plus two child panes
 * (camera and recorder) that two tab buttons switch between. On activity creation it shows the
 * pane named by the "position" argument, wires up the controls and fetches the repair types from
 * the server. A child pane's commit button calls uploadDataFromNet, which posts the form, reads a
 * target id from the reply and hands it to whichever child is currently shown so that it can
 * upload its attachment. mCurrentFragment is the shared link: addFragment sets it, and both the
 * submit callback and onActivityResult route through it.
 */
package com.dordevio.tlkj.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.HandyResponseHandler;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.Type;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.DefaultWebViewActivity;
import com.dordevio.tlkj.util.ActivityUtils;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairFragment extends BaseFragment {

    private static final String TAG = "RepairFragment";
    /**
     * Set by every addFragment call to the child just shown, and read by the submit callback and
     * onActivityResult.
     */
    public Fragment mCurrentFragment;//当前显示的Fragment
    /**
     * Filled with index + 1, so index 0 gives "Fragment_1" and index 1 gives "Fragment_2"; the tag
     * is how an existing child is found again.
     */
    private final String FRAGMENT_TAG_FORMAT = "Fragment_%s";

    /**
     * 0 selects the camera pane and 1 the recorder pane; it stays at 0 when no arguments are
     * passed.
     */
    private int mCurrentPosition;//当前位置
    /**
     * Index into mTypeList, set to 0 when the types load and to the dialog choice afterwards;
     * uploadDataFromNet reads the type id through it.
     */
    private int mTypePosition;//选中的类型位置

    private Button mRecorderHistoryBut;
    private TextView mCameraBut;
    private  TextView mRecorderBut;
    private List<Type> mTypeList;
    private TextView mTypeTev;
    private EditText mTitleEdit;
    private EditText mContentEdit;


    @Override
    public int getContentResId() {
        return R.layout.fragment_rapair;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCameraBut = (TextView) view.findViewById(R.id.camera_but);
        mRecorderBut = (TextView) view.findViewById(R.id.recorder_but);
        mRecorderHistoryBut = (Button) view.findViewById(R.id.recorder_history_but);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mCurrentPosition = getArguments().getInt("position");
        }
        // The child pane is attached before the views are wired, so mCurrentFragment is already
        // set when the tab listeners first run.
        addFragment(mCurrentPosition);
        initViews();
        fillDataFromNet();
    }

    private void initViews() {
        mTypeTev = (TextView) getView().findViewById(R.id.type);
        mTitleEdit = (EditText) getView().findViewById(R.id.title);
        mContentEdit = (EditText) getView().findViewById(R.id.content);

        mCameraBut.setBackgroundResource(R.drawable.btn_common_tab_blue);
        mCameraBut.setTextColor(getActivity().getResources().getColor(android.R.color.white));
        mCameraBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard skips the transaction and restyling when the tapped tab is already
                // active; the recorder listener below mirrors it for position 1.
                if (mCurrentPosition != 0) {
                    mCurrentPosition = 0;
                    mCameraBut.setBackgroundResource(R.drawable.btn_common_tab_blue);
                    mCameraBut.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                    mRecorderBut.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
                    mRecorderBut.setTextColor(getActivity().getResources().getColor(R.color.footer_text_normal));
                    addFragment(0);
                }
            }
        });
        mRecorderBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentPosition != 1) {
                    mCurrentPosition = 1;
                    mRecorderBut.setBackgroundResource(R.drawable.btn_common_tab_blue2);
                    mRecorderBut.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                    mCameraBut.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
                    mCameraBut.setTextColor(getActivity().getResources().getColor(R.color.footer_text_normal));
                    addFragment(1);
                }
            }
        });

        mTypeTev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list stays null until the response from fillDataFromNet arrives, and it is
                // empty when the server returns no types.
                if (mTypeList == null || mTypeList.size() == 0) {
                    Toast.makeText(getActivity(), "未获取到类型...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The titles are copied in list order, so the dialog's `which` index is also the
                // matching index in mTypeList.
                final String[] arr = new String[mTypeList.size()];
                for (int i = 0; i < mTypeList.size(); i++) {
                    arr[i] = mTypeList.get(i).title;
                }

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                android.app.AlertDialog dialog = builder.setTitle("选择类型:")
                        .setItems(arr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTypeTev.setText(arr[which]);
                                mTypePosition = which;
                            }
                        })
                        .setNegativeButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                dialog.show();
            }
        });

        mRecorderHistoryBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DefaultWebViewActivity.class);
                intent.putExtra("title", "我的报修记录");
                // The history page URL is the server base plus "Repair/", with the current user's
                // uid passed as the ukey query parameter.
                intent.putExtra("url", ActivityUtils.SERVER_URL + "Repair/?ukey=" + User.getUserFromDb().uid);
                
                startActivity(intent);
            }
        });
    }


    /**
     * Hides every attached child, then shows the child stored under this index's tag, creating and
     * adding it only the first time. Children are hidden, not removed, so switching back keeps
     * their state. For example, the first call with index 1 adds a new RepairRecorderFragment to
     * content_layout as "Fragment_2", and later calls only show it again.
     */
    public void addFragment(int index) {
        final String tag = String.format(FRAGMENT_TAG_FORMAT, index + 1);
        Log.d(TAG, "tag=" + tag);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The list can be null before any child has been added, hence the check.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                ft.hide(f);
            }
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = createFragment(index);
            ft.add(R.id.content_layout, fragment, tag);
        } else {
            ft.show(fragment);
        }

        ft.commit();
        // The field is set at once, although commit() only schedules the transaction to run later.
        mCurrentFragment = fragment;
    }

    /**
     * Returns null for any index other than 0 or 1.
     */
    public Fragment createFragment(int index) {
        Fragment fragment = null;
        switch (index) {
            case 0:
                fragment = new RepairCameraFragment();
                break;
            case 1:
                fragment = new RepairRecorderFragment();
                break;
        }
        return fragment;
    }

    /**
     * 从网络获取数据
     */
    private void fillDataFromNet() {
        // A null parse result is dropped without notice, while an invalid result shows the
        // server's message. On success the first type is preselected, so a later submission has a
        // type even when the user never opens the picker.
        AsyncHttpHelper.get("api/get_RepairType.ashx", null, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                Type.TypeResult typeResult = GsonUtils.fromJson(responseString, Type.TypeResult.class);
                if(typeResult == null){
                    return;
                }
                if(!typeResult.isValid()){
                    Toast.makeText(getActivity(),typeResult.message,Toast.LENGTH_LONG).show();
                    return ;
                }

                mTypeList = typeResult.list;
                if (mTypeList != null && mTypeList.size() > 0) {
                    mTypeTev.setText(mTypeList.get(0).title);
                    mTypePosition = 0;
                }
            }
        });
    }

    //    ======================commit
    private boolean canCommit() {
        boolean isValid = true;
        if(TextUtils.isEmpty(mContentEdit.getText().toString())){
            isValid = false;
            Toast.makeText(getActivity(),"内容不能为空...",Toast.LENGTH_SHORT).show();
        } else if (mTypeList == null || mTypeList.size() == 0) {
            isValid = false;
            Toast.makeText(getActivity(),"未获取到类型...",Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }

    /**
     * Posts ukey, the selected type id and the content. The callback then takes targetid from the
     * last element of the "result" array and passes it to the visible child's upload method. A
     * reply whose code is not "1" shows the server's message instead.
     */
    public void uploadDataFromNet() {
        if(!canCommit()){
            return ;
        }
        User user = User.getUserFromDb();
        String content = mContentEdit.getText().toString();
        RequestParams params = new RequestParams();
        params.put("ukey", user.uid);
        // mTypePosition is in range here because canCommit has confirmed a non-empty list and the
        // index comes from that same list.
        params.put("type", mTypeList.get(mTypePosition).id);
        params.put("content", content);
        params.put("tel", user.name);
        params.put("contacts", user.uid);

        AsyncHttpHelper.post("api/post_addRepairInfo.ashx", params, new ProgressResponseHandler(getActivity(),"正在提交..") {
            @Override
            public void onResponseString(String responseString) {
                if (TextUtils.isEmpty(responseString)) return;
                try {
                    JSONObject response = new JSONObject(responseString);
                    if (response.optString("code").equals("1")) {
                        JSONArray jsonArray = response.optJSONArray("result");
                        // Stays "" when the array is empty; with several elements, the last one's
                        // targetid is kept.
                        String targetid = "";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            targetid = jsonObject.optString("targetid");
                        }
                        if(mCurrentFragment instanceof RepairCameraFragment){
                            ((RepairCameraFragment)mCurrentFragment).startUploadFiles(targetid);
                        }else if(mCurrentFragment instanceof RepairRecorderFragment){
                            ((RepairRecorderFragment)mCurrentFragment).uploadFileFromNet(targetid);
                        }
                    } else {
                        String message = response.optString("message");
                        Toast.makeText(getActivity(),""+message,Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Clears only the two text fields; the chosen type and the child panes are left unchanged.
     */
    public void clearData() {
        mTitleEdit.setText("");
        mContentEdit.setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Passes the result to the child that is currently shown, before the default handling
        // runs.
        mCurrentFragment.onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
