/*
 * Builds directories under the app's cache: the external cache when external storage is mounted,
 * otherwise the internal one. getDiskCacheDir creates the directory if needed, and the repair
 * audio file is stored in its "audio" folder.
 */
package com.dordevio.tlkj.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Utils {

	/**
	 * 应用缓存中的目录(不存在则创建).
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = isHasSDCard() ? context.getExternalCacheDir() : context.getCacheDir();
		File dir = new File(cacheDir, uniqueName);
		dir.mkdirs();
		return dir;
	}

	/**
	 * 报修录音文件的路径.
	 */
	public static String getAudioFileName(Context context) {
		return new File(getDiskCacheDir(context, "audio"), "repair_audio.wav").getAbsolutePath();
	}

	public static boolean isHasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
