/*
 * Turns a text HTTP response into one onResponseString call for subclasses, made only when the
 * body is non-empty. Failures are only logged at debug level, so a subclass hears nothing of them
 * unless it overrides onFailure.
 */
package com.dordevio.tlkj.async;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * Like ProgressResponseHandler, without the dialog.
 */
public abstract class HandyResponseHandler extends TextHttpResponseHandler {
    private static final String TAG = "HandyResponseHandler";

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d(TAG, "onFailure  responseString=" + responseString);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        if (!TextUtils.isEmpty(responseString)) {
            onResponseString(responseString);
        }
    }

    public abstract void onResponseString(String responseString);
}
