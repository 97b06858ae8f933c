/*
 * Parses JSON with one shared Gson instance and returns null on any exception, including malformed
 * input, so callers must check for null.
 */
package com.dordevio.tlkj.util;

import com.google.gson.Gson;

public class GsonUtils {
	private static final Gson sGson = new Gson();

	/**
	 * @return 解析失败时返回<code>null</code>.
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		try {
			return sGson.fromJson(json, cls);
		} catch (Exception e) {
			return null;
		}
	}
}
