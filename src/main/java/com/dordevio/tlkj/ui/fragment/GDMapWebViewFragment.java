/*
 * A map page fragment built on the web page fragment. It turns on DOM storage and geolocation and
 * grants every geolocation request from the page at once.
 */
package com.dordevio.tlkj.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * 地图网页: 允许网页获取定位.
 */
public class GDMapWebViewFragment extends DefaultWebViewFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // retain is false, so the grant is not remembered and each request comes back to
                // this callback.
                callback.invoke(origin, true, false);
            }
        });
    }
}
