package com.dordevio.tlkj.ui.activity;

/**
 * 银行支付页面("url"带订单号).
 */
public class CMBWebActivity extends DefaultWebViewActivity {
}
