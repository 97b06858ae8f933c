/*
 * Holds the server base addresses, fixed once when the class loads from the tlkj.server system
 * property or from built-in defaults, and a helper that starts an activity with title and url
 * extras.
 */
package com.dordevio.tlkj.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 提供一些特定的活动方法
 */
public class ActivityUtils {

	/** 服务器地址, 由系统属性 tlkj.server 设置(不带结尾的 /), 未设置时用下面的默认地址. */
	private static final String SERVER = System.getProperty("tlkj.server");

	/**
	 * When the property is set, SERVER_URL and SERVER_URL2 are identical (the value plus /) and
	 * SERVER_URL_NO_SEPARATOR is the bare value; only the defaults differ.
	 */
	public static final String SERVER_URL = SERVER != null ? SERVER + "/" : "http://203.0.113.10:9908/";
	public static final String SERVER_URL_NO_SEPARATOR = SERVER != null ? SERVER : "http://203.0.113.10:9908";
	public static final String SERVER_URL2 = SERVER != null ? SERVER + "/" : "http://203.0.113.10:8193/";

	public static final String SERVER_UPDATE = (SERVER != null ? SERVER : "http://203.0.113.10:9907") + "/app/versionCheck/YOUR_APP_ID";

	/**
	 * 通用场景的跳转.
	 * 
	 * @param context
	 * @param cls
	 * @param title
	 *            这是继承DefaultWebViewActivity才需要带的参数, 其他可传<code>null</code>.
	 */
	public static void intentTo(Context context, Class<?> cls, String title) {
		intentTo(context, cls, title, null);
	}

	/**
	 * 通用场景的跳转.
	 * 
	 * @param context
	 * @param cls
	 * @param title
	 *            这是继承DefaultWebViewActivity或者子类才需要带的参数, 其他可传<code>null</code>.
	 * @param url
	 *            这是继承DefaultWebViewActivity或者子类才需要带的参数, 其他可传<code>null</code>.
	 */
	public static void intentTo(Context context, Class<?> cls, String title, String url) {
		// The title extra is always added, even when null, while url is added only when non-empty,
		// so a null or empty url leaves the intent with no url extra.
		Intent intent = new Intent(context, cls);
		intent.putExtra("title", title);
		if (!TextUtils.isEmpty(url)) {
			intent.putExtra("url", url);
		}
		context.startActivity(intent);
	}

}
