/*
 * Sends GET and POST requests through one static AsyncHttpClient, prefixing each path with
 * ActivityUtils.SERVER_URL; the results are delivered asynchronously to the handler passed in.
 */
package com.dordevio.tlkj.async;

import com.dordevio.tlkj.util.ActivityUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 所有请求共用一个AsyncHttpClient, url为相对于ActivityUtils.SERVER_URL的路径.
 */
public class AsyncHttpHelper {
    private static final AsyncHttpClient sClient = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        // Plain concatenation with no separator added, so a path such as "api/get_pay.ashx" is
        // appended exactly as given.
        sClient.get(ActivityUtils.SERVER_URL + url, params, handler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        sClient.post(ActivityUtils.SERVER_URL + url, params, handler);
    }
}
