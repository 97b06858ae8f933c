/*
 * Shows the stored user's profile as labelled rows and sends taps to the matching editor screens.
 * onActivityCreated binds the rows, fills them from the stored user and then creates AvatarUtils,
 * which the photo dialog and onActivityResult rely on. Field editors started with EDIT_INFO return
 * through onActivityResult, which logs in again with the stored uid and local password, replaces
 * the stored user and redraws the rows. An avatar change goes from the camera or gallery choice
 * through AvatarUtils' crop callback to uploadAvatarFile, and a successful upload triggers the
 * same refresh.
 */
package com.dordevio.tlkj.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.EditInfoActivity;
import com.dordevio.tlkj.ui.activity.EditListActivity;
import com.dordevio.tlkj.ui.activity.EditPwdActivity;
import com.dordevio.tlkj.ui.view.EditInfoView;
import com.dordevio.tlkj.util.ActivityUtils;
import com.dordevio.tlkj.util.AvatarUtils;
import com.dordevio.tlkj.util.GsonUtils;
import com.dordevio.tlkj.util.Utils;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息module
 */
public class UserFragment extends BaseFragment implements View.OnClickListener {
    private final static String TAG = "UserFragment";
    private View mAvatarView;
    private CircleImageView mAvatar;
    private EditInfoView mNameView;
    private EditInfoView mScoreView;
    private EditInfoView mAddressView;
    private EditInfoView mPwdView;
    private EditInfoView mContactView;
    private EditInfoView mEmailView;
    private EditInfoView mLdmcView;
    private EditInfoView mUnitcountView;
    private EditInfoView mRoomidView;
    private AvatarUtils mAvatarUtils;

    @Override
    public int getContentResId() {
        return R.layout.fragment_user;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run before setupUserData, because setupUserData writes into the fields
        // that initViews assigns.
        initViews();
        setupUserData();
        // Created last; pickPhotoDialog and onActivityResult both call into it.
        mAvatarUtils = new AvatarUtils(UserFragment.this);
    }

    private void initViews() {
        mAvatarView = getView().findViewById(R.id.avatar_layout);
        mAvatar = (CircleImageView) getView().findViewById(R.id.avatar);
        mNameView = (EditInfoView) getView().findViewById(R.id.name_layout);
        mScoreView = (EditInfoView) getView().findViewById(R.id.score_layout);
        mAddressView = (EditInfoView) getView().findViewById(R.id.address_layout);
        mPwdView = (EditInfoView) getView().findViewById(R.id.password_layout);
        mContactView = (EditInfoView) getView().findViewById(R.id.contact_layout);
        mEmailView = (EditInfoView) getView().findViewById(R.id.email_layout);
        mLdmcView = (EditInfoView) getView().findViewById(R.id.ldmc_layout);
        mUnitcountView = (EditInfoView) getView().findViewById(R.id.unitcount_layout);
        mRoomidView = (EditInfoView) getView().findViewById(R.id.roomid_layout);
        mNameView.setName("姓名");
        mScoreView.setName("积分");
        mAddressView.setName("我的地址");
        mPwdView.setName("更改密码");
        mContactView.setName("联系方式");
        mEmailView.setName("邮箱");
        mLdmcView.setName("楼栋号");
        mUnitcountView.setName("单元号");
        mRoomidView.setName("房间号");

        // The name, score and address rows also get this listener, but onClick has no case for
        // them, so their taps fall through the switch.
        mAvatarView.setOnClickListener(this);
        mNameView.setOnClickListener(this);
        mScoreView.setOnClickListener(this);
        mAddressView.setOnClickListener(this);
        mPwdView.setOnClickListener(this);
        mContactView.setOnClickListener(this);
        mEmailView.setOnClickListener(this);
        mLdmcView.setOnClickListener(this);
        mUnitcountView.setOnClickListener(this);
        mRoomidView.setOnClickListener(this);
    }

    private void setupUserData() {
        User cuser = User.getUserFromDb();
        // With no stored user the rows keep their layout defaults.
        if (cuser == null) {
            return;
        }
        //加载图片
        if (!TextUtils.isEmpty(cuser.photo)) {
            Picasso.with(getActivity()).load(ActivityUtils.SERVER_URL + cuser.photo).error(R.drawable.ic_launcher).placeholder(R.drawable.ic_launcher).into(mAvatar);
        }
        mNameView.setContent(cuser.name);
        mScoreView.setContent(cuser.Score);
        // The parts are joined with no separators, e.g. xmmc "A", ldmc "3", unitid "2", roomid
        // "101" give "A32单元101"; a null part would appear as "null".
        mAddressView.setContent(cuser.xmmc + cuser.ldmc + cuser.unitid + "单元" + cuser.roomid);
        mPwdView.setContent("");
        mContactView.setContent(cuser.tel);
        mEmailView.setContent(cuser.email);
        mLdmcView.setContent(cuser.ldmc);
        mUnitcountView.setContent(cuser.unitid);
        mRoomidView.setContent(cuser.roomid);
    }

    @Override
    public void onClick(View view) {
        User muser;
        Intent intent;
        // Six of the ten registered views have a case here.
        switch (view.getId()) {
            case R.id.avatar_layout:
                pickPhotoDialog();
                break;
            case R.id.password_layout:
                // Started without a result code, so returning from it does not refresh the
                // profile.
                intent = new Intent(getActivity(), EditPwdActivity.class);
                intent.putExtra("title", "修改密码");
                startActivity(intent);
                break;
            case R.id.contact_layout:
                intentToEditInfo(mContactView.getName(), mContactView.getContent(), "tel");
                break;
            case R.id.email_layout:
                intentToEditInfo(mEmailView.getName(), mEmailView.getContent(), "email");
                break;
            case R.id.ldmc_layout:
                // Also started without a result code, so a change made there does not trigger
                // updateUser from this fragment.
                intent = new Intent(getActivity(), EditListActivity.class);
                intent.putExtra("title", mLdmcView.getName());
                startActivity(intent);
                break;
            case R.id.unitcount_layout:
                // The unit list needs the stored user's building number ldbh, which is passed
                // along with the title.
                muser = User.getUserFromDb();
                intent = new Intent(getActivity(), EditListActivity.class);
                intent.putExtra("title", mUnitcountView.getName());
                intent.putExtra("ldbh", muser.ldbh);
                startActivity(intent);
                break;
            case R.id.roomid_layout:
                intentToEditInfo(mRoomidView.getName(), mRoomidView.getContent(), "room");
                break;
        }
    }

    private void pickPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示:")
                .setItems(new String[]{"相机", "图库"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The storage check runs before either choice, so without a card neither
                        // the camera nor the gallery is opened.
                        if (!Utils.isHasSDCard()) {
                            Toast.makeText(getActivity(),
                                    "未检测到存储卡...", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // which follows the order of the items array: 0 is the camera and 1 is the
                        // gallery.
                        if (which == 0) {
                            mAvatarUtils.intentToCapture();
                        } else if (which == 1) {
                            mAvatarUtils.intentToGallery();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();

    }

    /**
     * Passes the row's label, its current value and a key naming the field ("tel", "email" or
     * "room"), and starts the editor for EDIT_INFO so that its return refreshes the profile.
     */
    private void intentToEditInfo(String title, String content, String key) {
        Intent intent = new Intent(getActivity(), EditInfoActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("key", key);
        startActivityForResult(intent, EDIT_INFO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        User muser;
        // Every result goes to AvatarUtils first, whatever its request code; the crop callback is
        // registered after that call and again on every later result.
        mAvatarUtils.handleActivityResult(requestCode, resultCode, data);
        mAvatarUtils.setCropImageCallback(new AvatarUtils.CropImageCallback() {
            @Override
            public void onCropImage(File cropPhotoFile, Intent intent) {
               uploadAvatarFile(cropPhotoFile);
            }
        });
        // Only an OK result for EDIT_INFO triggers a refresh; other OK results and all cancelled
        // ones change nothing here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case EDIT_INFO:
                    muser = User.getUserFromDb();
                    updateUser(getActivity(), muser.uid, muser.localPwd);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadAvatarFile(File cropFile) {
        // A cropped file that does not exist is dropped without a message.
        if (!cropFile.exists()) {
           return;
        }
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("targetid", 0);
        try {
            // Sent as octet-stream under the field "faceimg"; if the file cannot be opened the
            // upload is abandoned after printing the stack trace.
            params.put("faceimg", cropFile, "application/octet-stream");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // A repeatable entity lets a retried request send the file again, and turning off the JSON
        // streamer keeps the params as a normal form post rather than a JSON body.
        params.setHttpEntityIsRepeatable(true);
        params.setUseJsonStreamer(false);
        AsyncHttpHelper.post("Account/UserUpload.ashx", params, new ProgressResponseHandler(getActivity(), "正在上传...") {
            @Override
            public void onResponseString(String responseString) {
                try {
                    JSONObject object = new JSONObject(responseString);
                    // Code "1" means the upload was accepted, and a re-login then reloads the
                    // stored user so that the new photo path is shown.
                    if (object.optString("code").equals("1")) {
                        Toast.makeText(getActivity(), "修改成功...", Toast.LENGTH_LONG).show();
                        updateUser(getActivity(), User.getUserFromDb().uid, User.getUserFromDb().localPwd);
                    } else {
                        String msg = object.optString("message");
                        Toast.makeText(getActivity(), msg + "", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "修改失败...", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Request code used only when starting the field editors and when matching their results.
     */
    private static final int EDIT_INFO = 0x6f;

    /**
     * Logs in again with the uid as "name" and the given password. A valid result replaces the
     * stored user and redraws the rows; an invalid one only shows its message, and a response Gson
     * cannot parse changes nothing.
     */
    public void updateUser(final Context context, String uid, final String pwd) {
        RequestParams params = new RequestParams();
        params.add("name", uid);
        params.add("pwd", pwd);
        AsyncHttpHelper.post("Account/UserLogin.ashx", params, new ProgressResponseHandler(context) {

            @Override
            public void onResponseString(String responseString) {
                User.UserResult result = GsonUtils.fromJson(responseString, User.UserResult.class);
                if (result != null) {
                    if (!result.isValid()) {
                        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The old record is deleted before the new ones are saved, so getUserFromDb
                    // reads the record just returned.
                    User.deleteUser();
                    for (int i = 0; i < result.list.size(); i++) {
                        Log.d("UserFragment", "uid=" + result.list.get(i).uid);
                        Log.d("UserFragment", "name=" + result.list.get(i).name);
                        User user = result.list.get(i);
                        // The password that was sent is stored on each saved user, so later
                        // refreshes can log in with localPwd again.
                        user.localPwd = pwd;
                        user.save();

                    }
                    Log.d("UserFragment", "db=" + User.getUserFromDb().name);

                    // Redraws every row from the record just saved.
                    setupUserData();
                }
            }

        });
    }


}
