/*
 * Robolectric tests for the JsBridge calls that pages make: stored values, per-page access limits,
 * location results returned directly or by broadcast, opening and closing pages, and the back
 * callback. As the location tests show by their different results, launch(false) gives a main page
 * before privacy agreement and launch(true) one after. device sets up the shadow location manager,
 * and fix builds GPS Locations.
 */
package app.core;

import static com.example.wlbsdt.TestSupport.app;
import static com.example.wlbsdt.TestSupport.launch;
import static com.example.wlbsdt.TestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.example.wlbsdt.MainActivity;
import com.example.wlbsdt.OtherActivity;
import com.example.wlbsdt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    // a point in Ningbo and the two places the page checks against: 100 m and 2 km away
    private static final String PLACES = "[{\"address\":\"far\",\"longitude\":\"121.5900\",\"latitude\":\"29.8231\",\"r\":\"500\"},"
            + "{\"address\":\"near\",\"longitude\":\"121.5691\",\"latitude\":\"29.8240\",\"r\":\"200\"}]";

    private ShadowLocationManager device(boolean gpsOn, boolean permitted) {
        if (permitted) {
            // Permission is only granted here, never revoked, so a test that needs no permission
            // must call the bridge before device.
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        ShadowLocationManager locationManager = shadowOf(app().getSystemService(LocationManager.class));
        // The last known fix is 100 m south of "near", inside its 200 m radius, and about 2 km
        // from "far", outside its 500 m.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(121.5691, 29.8231));
        return locationManager;
    }

    private static Location fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    private static int code(String json) throws Exception {
        return new JSONObject(json).getInt("code");
    }

    private OtherActivity openOther(MainActivity main, String url, String title) {
        // The started intent is captured and built into a real OtherActivity so that its own
        // bridge can be used.
        main.jsBridge.OpenPage(url, title);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
    }

    @Test
    public void storedValuesAreReadBackAndRemoved() throws Exception {
        MainActivity main = launch(false);
        JsBridge bridge = main.jsBridge;
        bridge.setUserID("u1");
        bridge.setPassword("p1");
        bridge.setRemember("true");
        bridge.SaveCacheValue("theme", "dark");
        assertEquals("u1", bridge.getUserID());
        assertEquals("p1", bridge.getPassword());
        assertEquals("true", bridge.getRemember());
        assertEquals("dark", bridge.GetCacheValue("theme"));
        bridge.RemoveCacheValue("theme");
        // A removed key reads back as the empty default.
        assertEquals("", bridge.GetCacheValue("theme"));
    }

    @Test
    public void otherPageCannotReadOrChangeMainOnlyValues() throws Exception {
        MainActivity main = launch(false);
        main.jsBridge.setPassword("secret");
        main.jsBridge.setUserID("u1");
        JsBridge bridge = openOther(main, "https://other.example/", "").jsBridge;
        // From the other page the password is hidden both through getPassword and through its raw
        // key KEY_Password.
        assertEquals("", bridge.getPassword());
        assertEquals("", bridge.GetCacheValue("KEY_Password"));
        // These writes to main-only keys must have no effect, while an ordinary key like theme
        // still saves.
        bridge.setPassword("changed");
        bridge.SaveCacheValue("KEY_UserID", "u2");
        bridge.RemoveCacheValue("KEY_UserID");
        bridge.SaveCacheValue("theme", "light");
        assertEquals("secret", stored("KEY_Password"));
        // The user ID is still readable from the other page and keeps "u1" despite the attempted
        // change and removal.
        assertEquals("u1", bridge.getUserID());
        assertEquals("light", bridge.GetCacheValue("theme"));
    }

    @Test
    public void locationCallsShowPrivacyTipBeforeAgreement() throws Exception {
        MainActivity main = launch(false);
        device(true, true);
        // Before agreement both calls return "" and show a privacy dialog instead of a result.
        assertEquals("", main.jsBridge.checkLocation(PLACES));
        assertEquals("", main.jsBridge.getMyLocation());
        assertEquals(main.getString(R.string.privacyAgreement_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void checkLocationAnswersInRangeOutOfRangeNoPermissionAndLocationOff() throws Exception {
        MainActivity main = launch(true);
        JsBridge bridge = main.jsBridge;
        // No permission has been granted yet, so the code is -1.
        assertEquals(-1, code(bridge.checkLocation(PLACES)));
        ShadowLocationManager locationManager = device(false, true);
        // With permission granted but GPS off, the code is -2.
        assertEquals(-2, code(bridge.getMyLocation()));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JSONObject inRange = new JSONObject(bridge.checkLocation(PLACES));
        assertEquals(1, inRange.getInt("code"));
        // Only "near" is within its radius, so its address comes back with code 1.
        assertEquals("near", inRange.getString("address"));
        assertEquals(121.5691, new JSONObject(bridge.getMyLocation()).getDouble("longitude"), 1e-9);
        // At longitude 121.58 the fix is about 1.05 km from "near" and about 0.97 km from "far".
        // Both are beyond their radii, so the code is 0.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(121.58, 29.8231));
        assertEquals(0, code(bridge.checkLocation(PLACES)));
    }

    @Test
    public void asyncLocationResultsReachThePageCallback() throws Exception {
        MainActivity main = launch(true);
        ShadowLocationManager locationManager = device(true, true);
        main.jsBridge.checkLocationAsyn(PLACES, "onCheck");
        locationManager.simulateLocation(fix(121.5691, 29.8231));
        // Running the main looper delivers the broadcast that turns the result into a javascript
        // call.
        shadowOf(Looper.getMainLooper()).idle();
        String call = shadowOf(main.webView).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:onCheck(\""));
        // "javascript:onCheck(" is 19 characters, so the substring keeps the quoted argument
        // without the closing parenthesis. Wrapping it in brackets lets JSONArray unescape it as a
        // string.
        String json = new JSONArray("[" + call.substring(19, call.length() - 1) + "]").getString(0);
        assertEquals("near", new JSONObject(json).getString("address"));

        main.jsBridge.getMyLocationAsyn("onLocation");
        locationManager.simulateLocation(fix(121.6, 29.9));
        shadowOf(Looper.getMainLooper()).idle();
        call = shadowOf(main.webView).getLastLoadedUrl();
        // The reported longitude follows the newly simulated fix, not the earlier one.
        assertTrue(call, call.startsWith("javascript:onLocation(") && call.contains("121.6"));
    }

    @Test
    public void openPageShowsOtherActivityWhoseProgressAndPageTheBridgeCloses() throws Exception {
        MainActivity main = launch(false);
        OtherActivity other = openOther(main, "https://other.example/list", "列表");
        assertEquals("列表", other.getTitle().toString());
        assertEquals("https://other.example/list", shadowOf(other.webView).getLastLoadedUrl());
        assertEquals(other.jsBridge, shadowOf(other.webView).getJavascriptInterface("android"));
        Dialog progress = other.progressDialog;
        assertTrue(progress.isShowing());
        other.jsBridge.closeProgress();
        // closeProgress takes effect only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertNull(other.progressDialog);
        other.jsBridge.closeActivityPage();
        assertTrue(other.isFinishing());
    }

    @Test
    public void openPageCallbackRunsInMainPageWhenMainActivityStartsAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.jsBridge.OpenPage("https://other.example/form", "表单", "onBack");
        // Pausing, stopping and restarting main simulates the return from the opened page. The
        // stored callback then runs and its key is reset to "".
        controller.pause().stop().restart();
        assertEquals("javascript:onBack()", shadowOf(main.webView).getLastLoadedUrl());
        assertEquals("", stored("KEY_openPageCallBackName"));
    }
}
