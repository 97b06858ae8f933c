/*
 * Changes the user's password. onCreate validates the three fields on the device, and modifyPwd
 * posts the new password with the uid to Account/UserUpdate.ashx. On a valid reply the stored user
 * is deleted and the login screen opens after one second with CLEAR_TOP, so the user signs in
 * again.
 */
package com.dordevio.tlkj.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.BaseModel;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;

public class EditPwdActivity extends DefaultToolbarActivity {

	@Override
	public int getContentResId() {
		return R.layout.activity_modify_pwd;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText oldEdit=(EditText) findViewById(R.id.old_pwd);
		final EditText newEdit=(EditText) findViewById(R.id.new_pwd);
		final EditText newEdit2=(EditText) findViewById(R.id.new_pwd2);
		Button commitBut=(Button) findViewById(R.id.commit_but);
		commitBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored user is read on each click, so the comparison below uses the locally
				// saved password at that moment.
				User user=User.getUserFromDb();
				final String oldPwd=oldEdit.getText().toString();
				if(TextUtils.isEmpty(oldPwd)){
					Toast.makeText(mContext, "旧密码不能为空...", Toast.LENGTH_LONG).show();
					return;
				}
				// The old password is checked only against the locally stored localPwd, not by the
				// server; a mismatch stops before any request is made.
				if(!oldPwd.equals(user.localPwd)){
					Toast.makeText(mContext, "旧密码输入错误...", Toast.LENGTH_LONG).show();
					return;
				}
				String newPwd=newEdit.getText().toString();
				String newPwd2=newEdit2.getText().toString();
				// Both new fields must be non-empty and equal; e.g. abc and abd are rejected with
				// the mismatch toast.
				if(TextUtils.isEmpty(newPwd)||TextUtils.isEmpty(newPwd2)){
					Toast.makeText(mContext, "新密码不能为空...", Toast.LENGTH_LONG).show();
					return;
				}
				if(!newPwd.equals(newPwd2)){
					Toast.makeText(mContext, "两次输入的密码不一致...", Toast.LENGTH_LONG).show();
					return;
				}
				modifyPwd(newPwd);
			}
		});
	}
	
	/**
	 * Only the new password and uid are sent; the server's reply decides success, and a reply that
	 * does not parse is ignored.
	 */
	private void modifyPwd(String pwd){
		RequestParams params=new RequestParams();
		params.put("ukey", User.getUserFromDb().uid);
		params.put("pwd", pwd);
		AsyncHttpHelper.post("Account/UserUpdate.ashx", params, new ProgressResponseHandler(mContext){

			@Override
			public void onResponseString(String responseString) {
				BaseModel baseModel=GsonUtils.fromJson(responseString, BaseModel.class);
				if(baseModel!=null){
					if(baseModel.isValid()){
						Toast.makeText(mContext, "修改成功", Toast.LENGTH_LONG).show();
						//重新登录
						User.deleteUser();
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run(){
								Intent intent=new Intent(mContext,LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						},1000);
					}else{
						Toast.makeText(mContext, ""+baseModel.message, Toast.LENGTH_LONG).show();
					}
				}
			}
			
		});
	}
	
}
