/* Replacement for the update-check library the module was written against (not served here). */
package com.loveplusplus.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads an update description, JSON {"versionCode", "updateMessage", "url"}, from the address in
 * the system property update.checker.url (a file: or http: URL) and offers the download when its
 * version code is above the app's own.
 */
public class UpdateChecker {
    public static final String URL_PROPERTY = "update.checker.url";

    /** Reads off the main thread; answers on it. With isShow, also says when there is no update. */
    public static void checkForDialog(final Activity activity, final boolean isShow) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try (InputStream in = new URL(System.getProperty(URL_PROPERTY)).openStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    Log.w("UpdateChecker", "no update description: " + e);
                }
                final String description = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        answer(activity, description, isShow);
                    }
                });
            }
        }).start();
    }

    private static void answer(final Activity activity, String description, boolean isShow) {
        String reply;
        try {
            JSONObject update = new JSONObject(description);
            int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            if (update.getInt("versionCode") > current) {
                final Uri download = Uri.parse(update.getString("url"));
                new AlertDialog.Builder(activity)
                        .setTitle("发现新版本")
                        .setMessage(update.optString("updateMessage"))
                        .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, download));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return;
            }
            reply = "已是最新版本";
        } catch (Exception e) {
            reply = "检查更新失败";
        }
        if (isShow) {
            Toast.makeText(activity, reply, Toast.LENGTH_SHORT).show();
        }
    }
}
