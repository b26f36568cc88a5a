/*
 * Exposes native operations to page JavaScript: the shared "data" preferences, opening
 * OtherActivity, location checks, push alias and badge, cache cleanup, and broadcasts to the main
 * page. Many calls first test isOtherMode, which reads the shared AppState.pageType, so an "other"
 * page cannot change main-only state. Location calls need the "JCollectionAuth" preference to be
 * exactly "true". The asynchronous location calls store a callback name, then open location
 * settings, request permission, or start locating through AppState.helper. checkLocation and
 * getMyLocation read the resulting status and last fix synchronously.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.example.wlbsdt.MainActivity;
import com.example.wlbsdt.OtherActivity;
import com.example.wlbsdt.R;

import jpushutil.TagAliasManager;
import util.CacheStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JavaScript接口类
 */
public class JsBridge {
    /**
     * Used for package info, toasts, starting OtherActivity, cache directories and the privacy-tip
     * title; most preference access goes through AppState.helper instead.
     */
    public Context context;
    public JsBridge(Context context) {
        this.context = context;
    }
    /**
     * String flag written only by setCurIsMainPage, which ignores calls in other mode.
     */
    public String curIsMainPage = "false"; // 默认为false

    /** 检测更新
     */
    @JavascriptInterface
    public void checkAppUpdate() {
        if (isOtherMode())
            return;
        // A new AuthInitializer is created on each call, and the true argument is passed straight
        // through.
        new AuthInitializer(context).checkUpdate(true);
    }

    /** 获取安装包版本号
     * @return String
     */
    @JavascriptInterface
    public String getAppVersion(){
        // Stays "1" when the package lookup throws NameNotFoundException; otherwise it is the
        // installed versionName.
        String appVersion = "1";
        try {
            PackageManager packageManager = context.
                    getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /** 获取"用户ID"缓存值
     * @return String
     */
    @JavascriptInterface
    public String getUserID() {
        // Readable from any page, unlike getPassword, which returns an empty string in other mode.
        return AppState.helper.getString("KEY_UserID", "");
    }

    /** 保存"用户ID"缓存值
     * @param userID user id
     */
    @JavascriptInterface
    public void setUserID(String userID) {
        if (isOtherMode())
            return;
        // Writes KEY_UserID into the "data" preferences file, the same file GetCacheValue and
        // RemoveCacheValue open directly.
        CacheStore.put("data", "KEY_UserID", userID, AppState.helper.getContext());
    }

    /** 获取"密码"缓存值
     * @return String
     */
    @JavascriptInterface
    public String getPassword() {
        // Other pages always get an empty string here, so the stored password is only exposed to
        // the main page.
        if (isOtherMode())
            return "";
        return AppState.helper.getString("KEY_Password", "");
    }

    /** 保存"密码"缓存值
     * @param password user password
     */
    @JavascriptInterface
    public void setPassword(String password) {
        if (isOtherMode())
            return;
        CacheStore.put("data", "KEY_Password", password, AppState.helper.getContext());
    }

    /** 获取"记住密码"checkbox缓存值
     * @return String
     */
    @JavascriptInterface
    public String getRemember() {
        // Like getUserID, this read has no other-mode guard.
        return AppState.helper.getString("KEY_Remember", "");
    }

    /** 保存"记住密码"checkbox缓存值
     * @param remember "记住密码"checkbox是否勾选的标志
     */
    @JavascriptInterface
    public void setRemember(String remember) {
        if (isOtherMode())
            return;
        CacheStore.put("data", "KEY_Remember", remember, AppState.helper.getContext());
    }

    /** 设置当前页面是否为主页面的标志
     * @param cur_is_main_page 当前页面是否为主页面的标志
     */
    @JavascriptInterface
    public void setCurIsMainPage(String cur_is_main_page) {
        if (isOtherMode())
            return;
        // Stored as given, with no check that the value is "true" or "false".
        this.curIsMainPage = cur_is_main_page;
    }

    /**
     * 退出应用
     */
    @JavascriptInterface
    public void systemExit(){
        if (isOtherMode())
            return;
        // Ends the whole process immediately; any activity lifecycle callbacks are skipped.
        System.exit(0);
    }

    /** 关闭当前非主页面（mainActivity）
     */
    @JavascriptInterface
    public void closeActivityPage(){
        // Compares the simple class name of the shared current activity, so a call made while the
        // main page is current does nothing.
        if (AppState.activity.getClass().getSimpleName().equals("OtherActivity")) {
            AppState.activity.finish();
        }
    }

    /**
     * This two-argument form works in other mode and stores no callback name; the three-argument
     * form below does both checks.
     */
    @JavascriptInterface
    public void OpenPage(String url, String title) {
        Intent intent = new Intent(context, OtherActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void OpenPage(String url, String title,String callBackName) {
        if (isOtherMode())
            return;
        // The callback name is persisted before launching; a later call overwrites it, so only the
        // most recent name is kept.
        CacheStore.put("data", "KEY_openPageCallBackName", callBackName, AppState.helper.getContext());
        Intent intent = new Intent(context, OtherActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void SaveCacheValue(String key, String val) {
        // In other mode, any key listed by isMainOnlyKey is ignored, so this generic path cannot
        // overwrite values the dedicated setters refuse there; every other key is written from any
        // page.
        if (isOtherMode() && isMainOnlyKey(key))
            return;
        CacheStore.put("data", key, val, AppState.helper.getContext());
    }

    @JavascriptInterface
    public String GetCacheValue(String key) {
        String result = "";
        // Only the password is withheld from other pages; the remaining main-only keys stay
        // readable, and any read failure yields an empty string.
        if (isOtherMode() && "KEY_Password".equals(key))
            return result;
        Context context = AppState.helper.getContext();
        try {
            SharedPreferences mysharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            result = mysharedPreferences.getString(key, "");
        } catch (Exception ex) {

        }
        return result;
    }

    @JavascriptInterface
    public void RemoveCacheValue(String key) {
        // Applies the same main-only key rule as SaveCacheValue.
        if (isOtherMode() && isMainOnlyKey(key))
            return;
        Context context = AppState.helper.getContext();
        try {
            SharedPreferences mysharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mysharedPreferences.edit();
            editor.remove(key);
            // commit writes synchronously on the bridge thread; its boolean result is not checked,
            // and any exception is silently swallowed.
            editor.commit();
        } catch (Exception ex) {
        }
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     *  验证后台发送过来的js获取当前安卓系统的地址位置
     * @param locationsJsonStr
     * @param callBackName
     */

    @JavascriptInterface
    public void checkLocationAsyn(String locationsJsonStr,String callBackName) {
        // The callback name and candidate JSON are persisted first. Then one branch runs: GPS off
        // opens location settings with request code 2, a missing fine-location permission is
        // requested with REQUEST_LOCATION_PERMISSION, and otherwise locating starts at once.
        if (!checkPrivacyAgreed())
            return;

        CacheStore.put("data", "KEY_CallBackName", callBackName, AppState.helper.getContext());
        CacheStore.put("data", "KEY_CheckLocationJson", locationsJsonStr, AppState.helper.getContext());
        Activity activity = AppState.activity;
        if(!AppState.isGpsEnabled())
        {
            Toast.makeText(activity,"请开启GPS定位服务。",Toast.LENGTH_SHORT).show();
            Intent gpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(gpsIntent, 2);

        }
        else {
            int permission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MainActivity.REQUEST_LOCATION_PERMISSION);
            } else {
                AppState.helper.startLocation();
            }
        }
    }

    /**
     *  验证后台发送过来的js获取当前安卓系统的地址位置
     * @param locationsJsonStr
     */

    @JavascriptInterface
    public String checkLocation(String locationsJsonStr) {
        if (!checkPrivacyAgreed())
            return "";

        String result = "";

        // An empty argument skips all work and returns an empty string rather than a JSON status
        // object.
        if(!locationsJsonStr.equals(""))
        {
            try {
                // Status 1 means locating is possible, -1 means the app lacks permission, and -2
                // means location service is off. Any other value leaves result empty.
                int locationStatus = AppState.helper.getLocationStatus();
                if (locationStatus == 1) {
                    Location location = AppState.helper.getLastLocation();
                    // Status 1 with no last fix is reported as code -2, the same code as location
                    // service off.
                    if (location == null)//设备未开启定位服务
                    {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", -2);
                        jsonObject.put("msg", "设备未开启定位服务");
                        jsonObject.put("address", "");
                        jsonObject.put("longitude", "");
                        jsonObject.put("latitude", "");
                        result = jsonObject.toString();
                        return result;
                    }

                    double longitude = location.getLongitude();//获取经度
                    double latitude = location.getLatitude();//获取纬度
                    // Expects an array of objects with string fields address, longitude, latitude
                    // and r. The first entry whose circle contains the device wins and stops the
                    // loop. A missing field throws JSONException, which is caught below and leaves
                    // the result empty.
                    JSONArray locationArray = new JSONArray(locationsJsonStr);
                    for (int i = 0; i < locationArray.length(); i++) {
                        JSONObject locationJsonObject = locationArray.getJSONObject(i);
                        String address = locationJsonObject.getString("address");
                        double staticLongitude = AppState.parseDouble(locationJsonObject.getString("longitude"), 121.569141);
                        double staticLatitude = AppState.parseDouble(locationJsonObject.getString("latitude"), 29.823102);
                        double radius = AppState.parseDouble(locationJsonObject.getString("r"), 1000);

                        if (AppState.isInRange(longitude, latitude, staticLongitude, staticLatitude, radius)) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 1);
                            jsonObject.put("msg", "在范围内");
                            jsonObject.put("address", address);
                            jsonObject.put("longitude", longitude);
                            jsonObject.put("latitude", latitude);
                            result = jsonObject.toString();
                            break;
                        }
                    }
                    // Result is still empty only when no entry matched, including an empty array,
                    // which therefore reports code 0.
                    if (result.equals(""))//null result
                    {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 0);
                        jsonObject.put("msg", "不在范围内");
                        jsonObject.put("address", "");
                        jsonObject.put("longitude", "");
                        jsonObject.put("latitude", "");
                        result = jsonObject.toString();
                    }
                } else if (locationStatus == -1)//app未授权
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", locationStatus);
                    jsonObject.put("msg", "APP无定位权限");
                    jsonObject.put("address", "");
                    jsonObject.put("longitude", "");
                    jsonObject.put("latitude", "");
                    result = jsonObject.toString();
                } else if (locationStatus == -2)//设备未开启定位服务
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", locationStatus);
                    jsonObject.put("msg", "设备未开启定位服务");
                    jsonObject.put("address", "");
                    jsonObject.put("longitude", "");
                    jsonObject.put("latitude", "");
                    result = jsonObject.toString();
                }
            } catch (Exception ex) {
                // Failures are only logged; the method then returns whatever result holds,
                // normally an empty string.
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获取定位位置
     * @param callBackName
     */
    @JavascriptInterface
    public void getMyLocationAsyn(String callBackName) {
        if (!checkPrivacyAgreed())
            return;

        // Only the callback name is persisted here. Location settings use request code 3 instead
        // of 2, and the permission request uses REQUEST_MY_LOCATION_PERMISSION.
        CacheStore.put("data", "KEY_CallBackName", callBackName, AppState.helper.getContext());
        Activity activity = AppState.activity;
        if(!AppState.isGpsEnabled())
        {
            Toast.makeText(activity,"请开启GPS定位服务。",Toast.LENGTH_SHORT).show();
            Intent gpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(gpsIntent, 3);
        }
        else {
            int permission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MainActivity.REQUEST_MY_LOCATION_PERMISSION);
            } else {
                AppState.helper.startLocation();
            }
        }
    }


    /**
     * 获取定位位置
     */

    @JavascriptInterface
    public String getMyLocation() {
        if (!checkPrivacyAgreed())
            return "";

        String result = "";

        // On success the code is the status value 1, with numeric longitude and latitude. Failure
        // cases put empty strings in both fields, and an unknown status returns an empty string.
        JSONObject myLocationJson = new JSONObject();
        int locationStatus = AppState.helper.getLocationStatus();
        try {
            if (locationStatus == 1) {
                Location location = AppState.helper.getLastLocation();
                if (location == null)//设备未开启定位服务
                {
                    myLocationJson.put("code", -2);
                    myLocationJson.put("msg", "设备未开启定位服务");
                    myLocationJson.put("longitude", "");
                    myLocationJson.put("latitude", "");
                    result = myLocationJson.toString();
                    return result;
                }
                double longitude = location.getLongitude();//获取经度
                double latitude = location.getLatitude();//获取纬度

                myLocationJson.put("code", locationStatus);
                myLocationJson.put("msg", "定位成功");
                myLocationJson.put("longitude", longitude);
                myLocationJson.put("latitude", latitude);
                result = myLocationJson.toString();
                return result;
            } else if (locationStatus == -1)//app未授权
            {
                myLocationJson.put("code", locationStatus);
                myLocationJson.put("msg", "APP无定位权限");
                myLocationJson.put("longitude", "");
                myLocationJson.put("latitude", "");
                result = myLocationJson.toString();
            } else if (locationStatus == -2)//设备未开启定位服务
            {
                myLocationJson.put("code", locationStatus);
                myLocationJson.put("msg", "设备未开启定位服务");
                myLocationJson.put("longitude", "");
                myLocationJson.put("latitude", "");
                result = myLocationJson.toString();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 开启定位权限
     */
    @JavascriptInterface
    public void verifyGPSPermissions() {
        // Shares request code 2 with checkLocationAsyn for the settings screen. When permission is
        // already granted it does nothing further, so no locating is started.
        if (!checkPrivacyAgreed())
            return;
        Activity activity = AppState.activity;
        if(!AppState.isGpsEnabled())
        {
            Toast.makeText(activity,"请开启GPS定位服务。",Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, 2);
        }
        else {
            int permission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MainActivity.REQUEST_ACCESS_FINE_LOCATION);
            }
        }
    }

    /**
     * 注销
     */
    @JavascriptInterface
    public void signOut(){
        if (isOtherMode())
            return;
        // All cookies are cleared before the process exits, so the next start begins without a
        // session.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager .removeAllCookie();
        System.exit(0);
    }

    /**
     * set Alias
     * @param alias
     */
    @JavascriptInterface
    public void setAlias(String alias) {
        // The consent check here is silent: unlike checkPrivacyAgreed, it shows no tip before
        // returning.
        String privacyAccepted = AppState.helper.getString("JCollectionAuth", "");
        if (!privacyAccepted.equals("true")) {
            return;
        }
        if (isOtherMode())
            return;

        TagAliasManager.TagAliasBean message = new TagAliasManager.TagAliasBean();
        message.action = TagAliasManager.ACTION_SET;
        message.alias = alias;
        message.isAliasAction = true;
        // The shared sequence is incremented before use, so each alias request is handed a new
        // number.
        TagAliasManager.sequence++;
        TagAliasManager.getInstance().handleAction(AppState.helper.getContext(), TagAliasManager.sequence, message);
    }

    /**
     * 删除应用程序中所有缓存
     */
    @JavascriptInterface
    public void clearAllCache() {
        // Clears internal cache and, only when external storage is mounted, the external cache,
        // then removes the two WebView database files by name. Any page may call this.
        AppState.deleteDir(context.getCacheDir());
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AppState.deleteDir(context.getExternalCacheDir());
        }
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
    }

    /**
     * 获取总缓存大小
     */
    @JavascriptInterface
    public String getTotalCacheSize() {
        String result = "";
        try {
            // Any failure while measuring is logged, and script receives an empty string.
            result = AppState.totalCacheSize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True only when the shared AppState.pageType equals "other"; any other value, including
     * "main", counts as main mode.
     */
    public final boolean isOtherMode(){
        if (AppState.pageType.equals("other"))
            return true;
        return false;
    }

    /** 仅主页面可修改的缓存键（与对应的专用方法一致）
     */
    private boolean isMainOnlyKey(String key) {
        // JCollectionAuth is included so other pages cannot set the consent value that the
        // location and alias calls test.
        return "KEY_UserID".equals(key) || "KEY_Password".equals(key)
                || "KEY_Remember".equals(key) || "KEY_openPageCallBackName".equals(key)
                || "JCollectionAuth".equals(key);
    }

    /**
     * 获取设备品牌
     */
    @JavascriptInterface
    public String getDeviceBrand() {
        String result = "";
        try {
            result = Build.BRAND;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取系统型号
     */
    @JavascriptInterface
    public String getSystemModel() {
        String result = "";
        try {
            result = Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置icon角标
     */
    @JavascriptInterface
    public void setBadge(String number) {
        if (isOtherMode())
            return;
        try {
            // Only a non-empty all-digit string is applied: "12" sets 12, while "-1" and "1a" are
            // ignored. A digit string beyond int range makes parseInt throw, which is caught and
            // logged.
            if (number != null && number.length() != 0 && number.chars().allMatch(Character::isDigit)) {
                JPushInterface.setBadgeNumber(AppState.helper.getContext(), Integer.parseInt(number));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将参数值写入data缓存，并广播通知主页面
     */
    @JavascriptInterface
    public void setPrivacyValue(String privacyValue) {
        if (isOtherMode())
            return;
        try {
            CacheStore.put("data", "JCollectionAuth", privacyValue, AppState.helper.getContext());
            // The value is stored even when empty. The broadcast, with the value in its "value"
            // extra, is sent only for a non-empty value while pageType is "main".
            if (!privacyValue.isEmpty() && AppState.pageType.equals("main")) {
                Intent intent = new Intent("android.net.conn.loadPrivacyAgreement");
                intent.putExtra("value", privacyValue);
                AppState.activity.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 广播下载任务
     */
    @JavascriptInterface
    public void downloadStreamFile(String downLoadUrl) {
        if (isOtherMode())
            return;
        try {
            // An empty URL sends nothing; a null URL throws inside the try and is only logged.
            if (!downLoadUrl.isEmpty()) {
                Intent intent = new Intent("android.wlbsdt.downloaderTask");
                intent.putExtra("url", downLoadUrl);
                AppState.activity.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开浏览器浏览网页
     */
    @JavascriptInterface
    public void openLinkBySystem(String aHrefUrl) {
        try {
            Activity activity = AppState.activity;
            // With no app able to handle ACTION_VIEW for the URI, startActivity throws, and the
            // exception is only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(aHrefUrl));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 广播通知主页面加载隐藏的webview
     */
    @JavascriptInterface
    public void loadHiddenView(String aHrefUrl) {
        try {
            // There is no other-mode guard, but the pageType check means the broadcast is sent
            // only while the main page is current.
            if (!aHrefUrl.isEmpty() && AppState.pageType.equals("main")) {
                Intent intent = new Intent("android.net.conn.loadHiddenView");
                intent.putExtra("url", aHrefUrl);
                AppState.activity.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 关闭进度框
     */
    @JavascriptInterface
    public void closeProgress() {
        // The shared reference is cleared after dismissing, so a repeated call is a no-op.
        if (DialogHolder.dialog != null) {
            DialogHolder.dialog.dismiss();
            DialogHolder.dialog = null;
        }
    }

    /**
     * Anything other than the exact string "true", including an unset value, shows the privacy tip
     * and returns false.
     */
    public boolean checkPrivacyAgreed(){
        String privacyAccepted = AppState.helper.getString("JCollectionAuth", "");
        if (!privacyAccepted.equals("true")) {
            AppState.helper.showPrivacyTip( this.context.getResources().getString(R.string.privacyAgreement_title));
            return false;
        }
        return true;
    }
}
