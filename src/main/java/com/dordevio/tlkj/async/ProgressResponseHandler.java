package com.dordevio.tlkj.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * Shows a progress dialog while a request runs, and passes only non-empty successful bodies to
 * onResponseString.
 */
public abstract class ProgressResponseHandler extends TextHttpResponseHandler {
    private static final String TAG = "ProgressResponseHandler";
    private Context mContext;
    private String mes;
    private ProgressDialog dialog;

    public ProgressResponseHandler(Context context) {
        this(context, null);
    }

    public ProgressResponseHandler(Context context, String mes) {
        super();
        mContext = context;
        this.mes = mes;
    }

    @Override
    public void onStart() {
        // A new dialog is made for each request. onFailure and onSuccess cancel it, so they rely
        // on onStart having run first.
        dialog = new ProgressDialog(mContext);
        if (!TextUtils.isEmpty(mes)) {
            dialog.setMessage(mes);
        } else {
            // Default text, used when the message is null or empty.
            dialog.setMessage("正在请求...");
        }
        dialog.show();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        dialog.cancel();
        if (!TextUtils.isEmpty(responseString)) {
            Log.d(TAG, "onFailure  responseString=" + responseString);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // A null or empty body only closes the dialog and never reaches onResponseString.
        dialog.cancel();
        if (!TextUtils.isEmpty(responseString)) {
            Log.d(TAG, "onSuccess  responseString=" + responseString);
            onResponseString(responseString);
        }
    }

    public abstract void onResponseString(String responseString);
}
