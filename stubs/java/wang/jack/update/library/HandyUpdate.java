// Stands in for the update library's HandyUpdate: asks the url for the newest version
// ({"versionCode":N,"versionName":"x.y","url":"...","updateMessage":"..."}) and, when it is newer than
// the installed versionCode, offers the download in a dialog.
package wang.jack.update.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HandyUpdate {

    public static void update(Context context, String url) {
        update(context, url, new UpdateParam.Builder(context).build());
    }

    public static void update(final Context context, final String url, final UpdateParam param) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    json = new JSONObject(out.toString("UTF-8"));
                } catch (Exception e) {
                    // no answer: json stays null
                }
                final JSONObject version = json;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showResult(context, version, param);
                    }
                });
            }
        }.start();
    }

    private static void showResult(final Context context, JSONObject version, UpdateParam param) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (version == null) {
            if (param.updatePrompt) {
                Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (version.optInt("versionCode") <= installed) {
            if (param.updatePrompt) {
                Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        final String downloadUrl = version.optString("url");
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + version.optString("versionName"))
                .setMessage(version.optString("updateMessage"))
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
