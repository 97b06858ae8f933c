/*
 * Login screen that checks the entered name and password with the server and opens HomeActivity on
 * success. init binds the fields and buttons, then pre-fills the form from the stored user when
 * the save-password preference is on. The forgot-password and visitor buttons open
 * DefaultWebViewActivity with a title and server URL, and register opens RegistActivity. A valid
 * login response stores each returned user with the typed password, records the checkbox state as
 * the save-password preference, starts HomeActivity and closes this screen.
 */
package com.dordevio.tlkj.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.PreferenceManager;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.util.ActivityUtils;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;

public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    private User users[],mUser;
    private EditText mUserIdEdit, mPwdEdit;
    private CheckBox mSavePwdBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        users=new User[10];
        init();
    }

    private void init() {
        mUserIdEdit = (EditText) findViewById(R.id.name);
        mPwdEdit = (EditText) findViewById(R.id.pwd);
        Button login = (Button) findViewById(R.id.login);
        mSavePwdBox = (CheckBox) findViewById(R.id.save_pwd_check);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mUserIdEdit.getText().toString();
                String pwd = mPwdEdit.getText().toString();
                // Both fields must be non-empty before any request is sent; otherwise only a short
                // toast is shown.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)) {
                    login(name, pwd);
                } else {
                    Toast.makeText(mContext, "用户名或密码不能为空...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DefaultWebViewActivity.class);
                intent.putExtra("title", "忘记密码");
                intent.putExtra("url", ActivityUtils.SERVER_URL + "Account/resetpassword.aspx");
                startActivity(intent);
            }
        });
        findViewById(R.id.visitor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DefaultWebViewActivity.class);
                intent.putExtra("title", "万巷坊");
                intent.putExtra("url", ActivityUtils.SERVER_URL2 + "index_app.aspx");
                startActivity(intent);
            }
        });

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RegistActivity.class);
                intent.putExtra("title", "注册");
                startActivity(intent);
            }
        });
        boolean isSavePwd = PreferenceManager.isSavePwd(this);
        mUser = User.getUserFromDb();

        // Pre-filling needs both the preference switched on and a user already stored; if either
        // is missing, the box is unchecked and both fields are cleared.
        if (!isSavePwd || mUser == null) {
            mSavePwdBox.setChecked(false);
            mUserIdEdit.setText("");
            mPwdEdit.setText("");
        }else {
            mSavePwdBox.setChecked(true);
            // The stored uid fills the name field and is later sent as the "name" parameter, with
            // the saved local password beside it.
            mUserIdEdit.setText(mUser.uid);
            mPwdEdit.setText(mUser.localPwd);
        }


    }

    /**
     * pwd is final because the response handler captures it and saves it as each user's localPwd.
     */
    private void login(String uid, final String  pwd) {
        RequestParams params = new RequestParams();
        params.add("name", uid);
        params.add("pwd", pwd);
        AsyncHttpHelper.post("Account/UserLogin.ashx", params, new ProgressResponseHandler(mContext) {
            @Override
            public void onResponseString(String responseString) {
                User.UserResult userResult = GsonUtils.fromJson(responseString, User.UserResult.class);
                if (userResult != null) {
                    if (!userResult.isValid())
                        Toast.makeText(mContext, userResult.message, Toast.LENGTH_LONG).show();
                    else {
                       // Every user in the returned list is saved with the same typed password,
                       // not only the first one.
                       for(int i=0;i<userResult.list.size();i++){

                          Log.d(TAG, "uid="+userResult.list.get(i).uid);
                           Log.d(TAG, "name="+userResult.list.get(i).name);
                           User user=userResult.list.get(i);
                           user.localPwd=pwd;
                           user.save();
                       }
                        Log.d(TAG, "db=" + User.getUserFromDb().name);
                        // The preference is written only after a successful login, so changing the
                        // checkbox has no effect until then.
                        PreferenceManager.setSavePwd(mContext, mSavePwdBox.isChecked());
                        startActivity(new Intent(mContext, HomeActivity.class));
                        // Finishing removes the login screen from the back stack, so pressing back
                        // on HomeActivity does not return here.
                        finish();
                    }
                }



            }
        });
    }



}
