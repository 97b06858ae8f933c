/*
 * Drives account registration in four asynchronous steps. nextRegist posts the phone and both
 * passwords, and on success fillDataFromNet loads the project list for that phone and shows a
 * single-choice dialog. The chosen project's xmid is sent by updateUserData, which then offers to
 * log in with the saved credentials. login stores every returned user locally, opens HomeActivity
 * and closes this screen. mPhone, mPwd and selectedProjectIndex carry values between these
 * callbacks, so nextRegist must run before the later steps.
 */
package com.dordevio.tlkj.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.HandyResponseHandler;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.PreferenceManager;
import com.dordevio.tlkj.data.model.BaseModel;
import com.dordevio.tlkj.data.model.Lpxm;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.fragment.RegistFragment;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends FragmentTabActivity {

    private static final String TAG = "RegistActivity";
    /**
     * Set by each tap in the project dialog and read by its "完成" button; it starts at 0 to match
     * item 0, which the dialog preselects.
     */
    private int selectedProjectIndex = 0;
    /**
     * Phone and first password from nextRegist, kept so the login offered after updateUserData can
     * reuse them.
     */
    private String mPhone;
    private String mPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the only page; createFragment returns a RegistFragment whatever the index.
        addFragment(0);
    }

    @Override
    public Fragment createFragment(int i) {
        return new RegistFragment();
    }

    @Override
    public int getContentResId() {
        return R.layout.activity_default_webview;
    }

    @Override
    public void setupToolbar() {
        // 设置标题
        String title = getIntent().getStringExtra("title");
        // The toolbar is set up only when the launching intent has a non-empty "title" extra;
        // otherwise this method leaves it alone.
        if (!TextUtils.isEmpty(title)) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            mToolbar.setTitle(title);
            mToolbar.setTitleTextColor(getResources().getColor(R.color.footer_text_select));
            setSupportActionBar(mToolbar);
            mToolbar.setNavigationIcon(R.drawable.icon_back);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Registration succeeds only when the response's "code" is the string "1", which moves on to
     * fetching projects with the phone as ukey. Any other code shows the server's message in a
     * toast.
     */
    public void nextRegist(final String phone, String pw1, String pw2) {
        mPhone = phone;
        mPwd = pw1;
        RequestParams params = new RequestParams();
        params.put("u", phone);
        params.put("p1", pw1);
        params.put("p2", pw2);
        AsyncHttpHelper.post("api/post_register.ashx", params, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                Log.d(TAG, responseString);
                try {
                    JSONObject response = new JSONObject(responseString);
                    if (response.optString("code").equals("1")) {
                        fillDataFromNet(phone);
                    } else {
                        String message = response.optString("message");
                        Toast.makeText(mContext, "" + message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON is only logged, so the user gets no
                    // feedback.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends name and pwd, then parses a User.UserResult. If parsing returns null, nothing happens.
     * If the result is invalid, its message is shown. Otherwise each returned user gets pwd as
     * localPwd and is saved, password saving is switched on, HomeActivity starts and this activity
     * finishes, so Back does not return to registration.
     */
    private void login(String uid, final String pwd) {
        RequestParams params = new RequestParams();
        params.add("name", uid);
        params.add("pwd", pwd);
        AsyncHttpHelper.post("Account/UserLogin.ashx", params, new ProgressResponseHandler(mContext) {
            @Override
            public void onResponseString(final String responseString) {
                final User.UserResult userResult = GsonUtils.fromJson(responseString, User.UserResult.class);
                if (userResult != null) {
                    if (!userResult.isValid()) {
                        Toast.makeText(mContext, userResult.message, Toast.LENGTH_LONG).show();
                    } else {
                        for (int i = 0; i < userResult.list.size(); i++) {
                            Log.d(TAG, "uid=" + userResult.list.get(i).uid);
                            Log.d(TAG, "name=" + userResult.list.get(i).name);
                            userResult.list.get(i).localPwd = pwd;
                            userResult.list.get(i).save();
                        }
                        Log.d(TAG, "db=" + User.getUserFromDb().name);
                        PreferenceManager.setSavePwd(mContext, true);
                        startActivity(new Intent(mContext, HomeActivity.class));
                        finish();
                    }
                }
            }
        });
    }

    public void fillDataFromNet(final String ukey) {
        // Uses the registration phone as ukey and shows a progress dialog with the text "正在获取"
        // while the request runs.
        AsyncHttpHelper.get("api/get_lpxm.ashx?ukey=" + ukey, null, new ProgressResponseHandler(this, "正在获取") {
            @Override
            public void onResponseString(final String responseString) {
                final Lpxm.LpxmResult lpxmResult = GsonUtils.fromJson(responseString, Lpxm.LpxmResult.class);
                if (lpxmResult != null) {
                    if (!lpxmResult.isValid()) {
                        Toast.makeText(mContext, lpxmResult.message, Toast.LENGTH_LONG).show();
                    } else {
                        // Names are copied in list order, so a dialog index maps straight back to
                        // the same element of lpxmResult.list.
                        final String[] lpmc = new String[lpxmResult.list.size()];
                        for (int i = 0; i < lpmc.length; i++) {
                            lpmc[i] = lpxmResult.list.get(i).xmmc;
                        }
                        // Cancelable is off, so the dialog can only be left through "完成", which
                        // always moves on to updateUserData.
                        new AlertDialog.Builder(mContext).setTitle("请选择所在小区").setCancelable(false)
                                .setSingleChoiceItems(lpmc, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectedProjectIndex = which;
                                    }
                                })
                                .setPositiveButton("完成", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Example: with three projects, tapping the second sets
                                        // selectedProjectIndex to 1, so the xmid of list element 1
                                        // is posted.
                                        int xmid = lpxmResult.list.get(selectedProjectIndex).xmid;
                                        updateUserData(ukey, "xmid", xmid);
                                    }
                                }).show();
                    }
                }

            }
        });
    }

    /**
     * Posts ukey plus one field named by key, e.g. key "xmid" and data 42 sends xmid=42. Only a
     * parsed, invalid response stops here; a null parse still reaches the success dialog.
     */
    private void updateUserData(final String ukey, final String key, final int data) {
        RequestParams params = new RequestParams();
        params.put("ukey", ukey);
        params.put(key, data);
        AsyncHttpHelper.post("Account/UserUpdate.ashx", params, new ProgressResponseHandler(mContext) {
            @Override
            public void onResponseString(final String responseString) {
                BaseModel baseModel = GsonUtils.fromJson(responseString, BaseModel.class);
                if (baseModel != null && !baseModel.isValid()) {
                    Toast.makeText(mContext, baseModel.message, Toast.LENGTH_LONG).show();
                    return;
                }
                // "登录" logs in with the phone and password kept from nextRegist; "取消" just closes
                // the screen.
                new AlertDialog.Builder(mContext).setTitle("提示").setMessage("注册成功,是否直接登录？")
                        .setCancelable(false)
                        .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                login(mPhone, mPwd);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        });
    }
}
