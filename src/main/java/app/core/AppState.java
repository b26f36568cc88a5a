/*
 * Keeps app-wide state and helpers behind the static helper instance and static fields. Pages
 * record themselves in activity and pageType so that dialogs open on the visible screen.
 * startLocation checks permission and GPS through getLocationStatus and, when both are available,
 * waits for one GPS fix on the main looper. sendLocationResult then builds JSON through JsBridge
 * and broadcasts it within the app package. The other static methods keep no state: number
 * parsing, a distance range test, recursive cache deletion and sizing, and a QR result check.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.example.wlbsdt.MainApplication;

import java.io.File;

import util.CacheStore;

/** 应用状态：当前页面、缓存读取、隐私提示、定位与工具方法
 */
public class AppState {
    /**
     * One shared instance; other classes call helper.getString and helper.getContext rather than
     * creating their own.
     */
    public static final AppState helper = new AppState();
    // 当前显示的 Activity 及其页面名称（"main" 或 "other"）
    public static Activity activity;
    /**
     * Stays empty until a page records itself; OtherActivity sets it to "other" in both onCreate
     * and onResume.
     */
    public static String pageType = "";

    public Context getContext() {
        return MainApplication.appContext;
    }

    /** 读取 data 缓存值
     */
    public String getString(String key, String defaultValue) {
        // Reads the same "data" preferences file that CacheStore.put writes under that name, so
        // values saved there show up here.
        return getContext().getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /** 在当前页面上提示先同意隐私政策
     */
    public void showPrivacyTip(String title) {
        // Copying to a local keeps the dialog tied to the page that was current at call time, even
        // if another page replaces activity before the UI thread runs. runOnUiThread lets callers
        // on any thread use this.
        final Activity current = activity;
        current.runOnUiThread(() -> new AlertDialog.Builder(current)
                .setTitle(title)
                .setMessage("请先阅读并同意隐私政策后再使用此功能。")
                .setPositiveButton("确定", null)
                .show());
    }

    private static LocationManager locationManager() {
        return (LocationManager) helper.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean isGpsEnabled() {
        return locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** 定位状态：1 可定位，-1 无定位权限，-2 未开启定位服务
     */
    public int getLocationStatus() {
        // Permission is checked before GPS, so a device with neither reports -1, not -2.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        return isGpsEnabled() ? 1 : -2;
    }

    /** 最近一次定位结果
     */
    @SuppressWarnings("MissingPermission")
    public Location getLastLocation() {
        return locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** 请求一次定位，结果通过 android.wlbsdt.mainLocation 广播交给页面回调
     */
    @SuppressWarnings("MissingPermission")
    public void startLocation() {
        // When location is unavailable the result is sent at once, so the page still gets its
        // callback, carrying the -1 or -2 code the tests expect.
        if (getLocationStatus() != 1) {
            sendLocationResult();
            return;
        }
        // The main looper makes the callback run on the main thread. The Location passed in is not
        // used; JsBridge builds the JSON again.
        locationManager().requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                sendLocationResult();
            }
        }, Looper.getMainLooper());
    }

    // checkLocationAsyn 保存的待验证位置只使用一次，否则返回当前位置
    private void sendLocationResult() {
        JsBridge jsBridge = new JsBridge(getContext());
        // A non-empty stored value means a range check is waiting. It is answered once and then
        // reset to "", so the next request reports the plain position.
        String checkLocationJson = getString("KEY_CheckLocationJson", "");
        String json;
        if (checkLocationJson.isEmpty()) {
            json = jsBridge.getMyLocation();
        } else {
            json = jsBridge.checkLocation(checkLocationJson);
            CacheStore.put("data", "KEY_CheckLocationJson", "", getContext());
        }
        Intent intent = new Intent("android.wlbsdt.mainLocation");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra("json", json);
        getContext().sendBroadcast(intent);
    }

    /**
     * Any failure, including null or text like "12a", returns defaultValue instead of throwing.
     */
    public static double parseDouble(String text, double defaultValue) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** (lon, lat) 与 (lon0, lat0) 的地表距离是否在 r 米以内
     */
    public static boolean isInRange(double lon, double lat, double lon0, double lat0, double r) {
        // Haversine formula with an Earth radius of 6371000 m. For example, (121.5691, 29.8231)
        // against (121.5691, 29.8240) differs by 0.0009° of latitude, about 100 m, so r = 200
        // gives true.
        double dLat = Math.toRadians(lat - lat0);
        double dLon = Math.toRadians(lon - lon0);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat0)) * Math.cos(Math.toRadians(lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double distance = 2 * 6371000 * Math.asin(Math.sqrt(a));
        return distance <= r;
    }

    /** 删除文件夹及其下所有内容
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        // Children are removed first because File.delete fails on a non-empty directory. Only the
        // result of deleting the top directory is returned.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    private static long folderSize(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, which adds its length; an empty directory adds
        // 0.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += folderSize(child);
        }
        return size;
    }

    /** 缓存文件夹的总大小，带单位
     */
    public static String totalCacheSize(Context context) {
        long size = folderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            size += folderSize(context.getExternalCacheDir());
        }
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 per step and stops at TB. For example, 1536000 bytes becomes 1500 KB,
        // then about 1.46, printed as "1.46MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the device language.
        return String.format(java.util.Locale.ROOT, "%.2f%s", value, units[unit]);
    }

    /** 扫码结果是否为网页链接
     */
    public static boolean isValidQrResult(String code) {
        // Only these two prefixes are accepted, matched case-sensitively; null gives false.
        return code != null && (code.startsWith("http://") || code.startsWith("https://"));
    }
}
