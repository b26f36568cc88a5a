/*
 * Checks for a newer app version in the background. checkUpdate reads ServerUrl. UpdateTask
 * fetches the version.txt next to it off the main thread. onPostExecute then runs on the main
 * thread and compares the first line with the installed version. It offers a download dialog, or
 * shows a toast when showLatest is set. Accepting the dialog sends the resolved package URL in a
 * broadcast.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** 检测更新：服务地址（ServerUrl）下的 version.txt 第一行为最新版本号，第二行为安装包地址
 */
public class AuthInitializer {
    public final Context context;

    public AuthInitializer(Context context) {
        this.context = context;
    }

    /** 启动时静默检测更新
     */
    public void start(boolean showLatest) {
        checkUpdate(showLatest);
    }

    /** 检测更新；showLatest 为 true 时已是最新版本也提示
     */
    public void checkUpdate(boolean showLatest) {
        // An empty ServerUrl makes new URL throw in doInBackground, which returns null, so the
        // check fails silently unless showLatest is true.
        new UpdateTask(showLatest).execute(AppState.helper.getString("ServerUrl", ""));
    }

    /** 版本号按数字逐段比较，newer 高于 current 时返回 true
     */
    private static boolean isNewer(String newer, String current) {
        // Segments are compared as numbers, and missing or unreadable ones count as 0. So "1.10"
        // beats "1.9" because 10 > 9, while "1.2" equals "1.2.0" and gives false.
        String[] a = newer.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? (int) AppState.parseDouble(a[i], 0) : 0;
            int y = i < b.length ? (int) AppState.parseDouble(b[i], 0) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    public class UpdateTask extends AsyncTask<String, Void, String[]> {
        public final boolean showLatest;

        public UpdateTask(boolean showLatest) {
            this.showLatest = showLatest;
        }

        @Override
        public String[] doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                URL versionUrl = new URL(new URL(params[0]), "version.txt");
                connection = (HttpURLConnection) versionUrl.openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                // Any status other than HTTP 200, a missing second line or any exception returns
                // null, which onPostExecute treats as a failed check.
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String version = reader.readLine();
                String apkUrl = reader.readLine();
                reader.close();
                if (version == null || apkUrl == null) {
                    return null;
                }
                // A relative package path such as "app.apk?name=x.apk" is resolved against the
                // version.txt URL; an absolute one is kept as is.
                return new String[]{version.trim(), new URL(versionUrl, apkUrl.trim()).toString()};
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public void onPostExecute(String[] result) {
            if (result == null) {
                if (showLatest) {
                    Toast.makeText(context, "检测更新失败，请稍后再试！", Toast.LENGTH_LONG).show();
                }
            } else if (isNewer(result[0], new JsBridge(context).getAppVersion())) {
                new AlertDialog.Builder(context)
                        .setTitle("发现新版本 " + result[0])
                        .setMessage("是否下载安装？")
                        .setPositiveButton("下载", (dialog, which) -> {
                            // 交给 DownloaderTaskReceiver 下载并打开安装包
                            Intent intent = new Intent("android.wlbsdt.downloaderTask");
                            intent.putExtra("url", result[1]);
                            context.sendBroadcast(intent);
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else if (showLatest) {
                Toast.makeText(context, "已是最新版本", Toast.LENGTH_LONG).show();
            }
        }
    }
}
