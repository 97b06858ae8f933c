/*
 * Web page fragment. The layout's WebView gets JavaScript enabled and a plain WebViewClient, so
 * followed links load inside it, and the "url" argument is loaded once the activity is created. As
 * an OnBackClickListener, it lets the host's Back key step back through the page history before
 * the activity finishes.
 */
package com.dordevio.tlkj.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.util.OnBackClickListener;

/**
 * 打开参数"url"的网页, 链接在本页内打开; 返回键先后退网页.
 */
public class DefaultWebViewFragment extends BaseFragment implements OnBackClickListener {
    protected WebView mWebView;

    @Override
    public int getContentResId() {
        return R.layout.fragment_default_webview;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (WebView) view.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must be set and hold a "url"; the host activities pass their intent extras
        // for this.
        mWebView.loadUrl(getArguments().getString("url"));
    }

    @Override
    public void onBackClick() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            getActivity().finish();
        }
    }
}
