package com.dordevio.tlkj.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the private "preferences" file. The first Context passed fills both caches, and
 * later contexts are ignored.
 */
public class PreferenceManager {

    private static SharedPreferences sSharedPreferences;
    private static SharedPreferences.Editor sEditor;

    /**
     * One Editor is shared by every setter, and each setter commits synchronously right after
     * putting its value.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        if (sEditor == null) {
            sEditor = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        }
        return sEditor;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        if (sSharedPreferences == null) {
            sSharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        }
        return sSharedPreferences;
    }


    public static void setSavePwd(Context context, boolean savePwd) {
        getEditor(context).putBoolean("save_pwd", savePwd).commit();
    }

    public static boolean isSavePwd(Context context) {
        return getSharedPreferences(context).getBoolean("save_pwd", false);
    }

    public static void setUnReadCount(Context context, int unReadCount){
        getEditor(context).putInt("unread_count", unReadCount).commit();
    }

    /**
     * Returns 0 when no count has been stored yet.
     */
    public static int getUnReadCount(Context context){
       return getSharedPreferences(context).getInt("unread_count",0);
    }
}
