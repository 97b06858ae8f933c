/*
 * Collects a phone number and a password typed twice, checks them when the button is pressed, and
 * passes them to the hosting RegistActivity's nextRegist. onAttach stores the activity, initViews
 * binds the fields and makes this fragment the button's listener, and onClick validates before
 * handing off.
 */
package com.dordevio.tlkj.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.ui.activity.RegistActivity;

public class RegistFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "RegistFragment";
    private EditText mEditName;
    private EditText mEditPW1;
    private EditText mEditPW2;
    private CheckBox mCheckBox;
    private Button mButton;
    private RegistActivity mRegistActivity;

    @Override
    public int getContentResId() {
        return R.layout.fragment_register;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        mEditName = (EditText)getView().findViewById(R.id.edit_register_name);
        mEditPW1 = (EditText)getView().findViewById(R.id.edit_register_pw1);
        mEditPW2 = (EditText)getView().findViewById(R.id.edit_register_pw2);
        mCheckBox = (CheckBox)getView().findViewById(R.id.checkbox_register);
        mButton = (Button)getView().findViewById(R.id.btn_register);
        mButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Checks run in this order and stop at the first failure with a toast: agreement box,
        // phone length, empty passwords, then mismatch.
        if (!mCheckBox.isChecked()) {
            Toast.makeText(getActivity(), "请同意用户协议", Toast.LENGTH_LONG).show();
            return;
        }

        String phone = mEditName.getText().toString();
        String pw1 = mEditPW1.getText().toString();
        String pw2 = mEditPW2.getText().toString();

        // Only the length is tested, so any 11 characters pass, while a 10-digit entry such as
        // "1380013800" is rejected.
        if (phone.length() != 11) {
            Toast.makeText(getActivity(), "请输入正确的手机号码", Toast.LENGTH_LONG).show();
            return;
        }

        if (pw1.equals("") || pw2.equals("")) {
            Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_LONG).show();
            return;
        }

        if (!pw1.equals(pw2)) {
            Toast.makeText(getActivity(), "两次密码输入不相同，请重新输入", Toast.LENGTH_LONG).show();
            return;
        }

        Log.d(TAG, "注册信息验证成功，NEXT");
        mRegistActivity.nextRegist(phone, pw1, pw2);
    }


    @Override
    public void onAttach(Activity activity) {
        // The host must be a RegistActivity or this cast throws ClassCastException; onClick relies
        // on the stored reference.
        mRegistActivity = (RegistActivity) activity;
        super.onAttach(activity);
    }
}
