package com.dordevio.common.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class AndroidUtils {

    /**
     * Reads the platform "status_bar_height" dimension and returns it in pixels, since
     * getDimension scales it for the display density.
     */
    public static float getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimension(resourceId);//状态栏高度
    }

    /**
     * Returns this app's versionName, or "UnknownVersion" when the package manager cannot find the
     * package.
     */
    public static String getVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "UnknownVersion";
        }
    }

}
