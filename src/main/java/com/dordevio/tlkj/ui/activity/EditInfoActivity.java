/*
 * Edits one user profile field. The intent supplies the current value as content and the server
 * field name as key; commit posts the typed value with the user's uid to Account/UserUpdate.ashx.
 * A valid reply either logs the user out and reopens the login screen after one second (when key
 * is room) or returns RESULT_OK to the caller.
 */
package com.dordevio.tlkj.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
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

public class EditInfoActivity extends DefaultToolbarActivity {

    @Override
    public int getContentResId() {
        return R.layout.activity_edit_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pre-fills the editor with the current value when one is passed; an empty or missing
        // extra leaves it blank.
        String content=getIntent().getStringExtra("content");
        final EditText editText=(EditText) findViewById(R.id.edit_info);
        Button commitBut=(Button) findViewById(R.id.commit_but);
        if(!TextUtils.isEmpty(content)){
            editText.setText(content);
        }

        // Numeric input is used only when the toolbar title equals 联系方式; mToolbar is read after
        // super.onCreate, which is where the base class prepares it.
        if(mToolbar.getTitle().equals("联系方式")){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        commitBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data=editText.getText().toString();
                // Empty text is never sent; the user gets a toast instead.
                if(!TextUtils.isEmpty(data)){
                    updateUserData(data);
                }else{
                    Toast.makeText(mContext, "您还没有输入任何内容...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void updateUserData(final String data){
        final String key=getIntent().getStringExtra("key");
        // Without a key extra nothing is posted and the button gives no feedback.
        if(!TextUtils.isEmpty(key)){
            RequestParams params=new RequestParams();
            params.put("ukey", User.getUserFromDb().uid);
            // The key extra names the request parameter directly, e.g. key room with data 3 sends
            // ukey=<uid> and room=3.
            params.put(key,data);
            AsyncHttpHelper.post("Account/UserUpdate.ashx", params, new ProgressResponseHandler(mContext){

                @Override
                public void onResponseString(String responseString) {
                    BaseModel baseModel=GsonUtils.fromJson(responseString, BaseModel.class);
                    // A response that does not parse into a BaseModel is ignored without feedback;
                    // an invalid one shows the server's message.
                    if(baseModel!=null){
                        if(baseModel.isValid()){
                            Toast.makeText(mContext, "修改成功", Toast.LENGTH_LONG).show();
                            //重新登录
                            if(key.equals("room")){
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
                                // For any other key, RESULT_OK tells a caller that started this
                                // screen for a result that the field was saved.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }else{
                            Toast.makeText(mContext, ""+baseModel.message, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            });
        }
    }
}
