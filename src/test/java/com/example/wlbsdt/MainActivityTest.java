package com.example.wlbsdt;

import static com.example.wlbsdt.TestSupport.app;
import static com.example.wlbsdt.TestSupport.launch;
import static com.example.wlbsdt.TestSupport.store;
import static com.example.wlbsdt.TestSupport.stored;
import static com.example.wlbsdt.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.google.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsHomePageWithBridgeAndHidesWelcomeImageOnceLoaded() throws Exception {
        MainActivity activity = launch(false);
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals("https://portal.example:8080/", webView.getLastLoadedUrl());
        // The page reaches the bridge under the name "android".
        assertSame(activity.jsBridge, webView.getJavascriptInterface("android"));
        View welcome = activity.findViewById(R.id.welcomeImageView);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        // The shadow web view never fires client callbacks itself, so the finished load is
        // simulated here.
        webView.getWebViewClient().onPageFinished(activity.webView, activity.homeUrl);
        assertEquals(View.INVISIBLE, welcome.getVisibility());
    }

    @Test
    public void launchWithUrlExtraOrLinkOpensThePageInOtherActivity() throws Exception {
        Intent extra = new Intent(app(), MainActivity.class).putExtra("url", "https://a.example/x");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wlbsdt://open?url=https%3A%2F%2Fb.example%2Fy"));
        for (Intent intent : new Intent[]{extra, link}) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(OtherActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(intent == extra ? "https://a.example/x" : "https://b.example/y", started.getStringExtra("url"));
        }
    }

    @Test
    public void launchOfflineShowsNoNetworkPageAndKeepsTheWantedAddress() throws Exception {
        // A null active network makes the device look offline at launch.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = launch(false);
        assertEquals("file:////android_asset/web/noNetwork.html", shadowOf(activity.webView).getLastLoadedUrl());
        // The address that could not be loaded is kept under "requesturl" in the "data"
        // preferences.
        assertEquals(activity.homeUrl, stored("requesturl"));
    }

    @Test
    public void backKeyGoesBackOffTheMainPageElseShowsExitTip() throws Exception {
        MainActivity activity = launch(false);
        shadowOf(activity.webView).setCanGoBack(true);
        // With history available and the page not marked as the main page, back navigates once and
        // shows no toast.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Once the page reports it is the main page, back leaves history alone: the count stays at
        // 1, and the exit tip is toasted instead.
        activity.jsBridge.setCurIsMainPage("true");
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertEquals(activity.getString(R.string.main_press_again_exit_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrScanResultReachesCallbackOrOpensLinkOrFails() throws Exception {
        MainActivity activity = launch(true);
        // Camera permission is granted beforehand, so the scan starts at once rather than asking
        // first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity screen = shadowOf(activity);
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "qrcode://scan?callback=onScan");
        ShadowActivity.IntentForResult scan = screen.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(11002, scan.requestCode);
        // This empties the started-activity queue, so the later checks see only what the scan
        // results start.
        screen.clearNextStartedActivities();
        screen.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "a\"b"));
        // The result reaches the callback as a quoted JavaScript string with its inner quote
        // escaped: a"b becomes "a\"b".
        assertEquals("javascript:onScan(\"a\\\"b\")", shadowOf(activity.webView).getLastLoadedUrl());

        screen.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "https://c.example/"));
        // Here an http address is opened as a page through the url extra, not passed to a
        // callback.
        assertEquals("https://c.example/", screen.getNextStartedActivity().getStringExtra("url"));
        screen.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "plain text"));
        // Text that is neither handled as a callback result nor an address starts nothing and ends
        // in the failure toast.
        assertNull(screen.getNextStartedActivity());
        assertEquals("扫描失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInputOpensChooserAndHandsPickedUriOrNullToThePage() throws Exception {
        MainActivity activity = launch(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The one-slot array lets the lambda hand back what the activity delivers.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        ShadowActivity screen = shadowOf(activity);
        // A true return means the activity has taken the callback and will answer it later.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null));
        ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/1");
        screen.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        activity.jsBridge.context = activity;
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        // A cancelled pick with no data hands null to the page, overwriting the earlier result.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void downloadListenerShowsPrivacyTipBeforeAgreementThenSavesAndOpensTheFile() throws Exception {
        File folder = Files.createTempDirectory("srv").toFile();
        Files.write(new File(folder, "report.pdf").toPath(), "%PDF".getBytes());
        FileServer server = new FileServer(folder, 0);
        try {
            MainActivity activity = launch(false);
            String url = server.url() + "report.pdf?name=report.pdf";
            // Before consent the download only raises the privacy agreement dialog, and nothing is
            // fetched.
            shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 4);
            assertEquals(activity.getString(R.string.privacyAgreement_title),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

            // Mounted external storage is needed, because the file is saved under the app's
            // external Downloads folder.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            activity = launch(true);
            shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 4);
            ShadowActivity screen = shadowOf(activity);
            Intent[] opened = new Intent[1];
            // The download runs off the main thread. waitFor idles the main looper every 50 ms for
            // up to ten seconds until an intent to open the file appears.
            waitFor(() -> (opened[0] = screen.getNextStartedActivity()) != null);
            File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
            assertEquals("%PDF", new String(Files.readAllBytes(saved.toPath())));
            assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
            assertEquals("application/pdf", opened[0].getType());
            // The saved file is handed over as a content Uri of the app's FileProvider.
            assertEquals("com.example.wlbsdt.fileprovider", opened[0].getData().getAuthority());
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadWithoutTypeOrNameIsSavedAndOneCutOffIsReportedAsFailed() throws Exception {
        // The first answer has a length but no type or file name. The second is chunked and names
        // cut.pdf, but the connection closes after one chunk without the terminating zero chunk,
        // so the body is cut off.
        String[] answers = {"Content-Length: 4\r\n\r\n%PDF",
                "Content-Disposition: attachment;filename=cut.pdf\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n%PDF\r\n"};
        // The backlog of two holds both connections; the socket is bound to loopback only.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            for (String answer : answers) {
                try (Socket socket = server.accept()) {
                    // The request is read once and ignored, since each connection gets the next
                    // fixed answer in order.
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + answer).getBytes());
                } catch (IOException e) {
                    // accept fails once the socket is closed in the finally block, which ends the
                    // thread.
                    return;
                }
            }
        }).start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            MainActivity activity = launch(true);
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/file";
            // get blocks until the background work finishes. The idle after it runs what the task
            // posted back to the main thread.
            activity.new DownloadTask().execute(url).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
            // The download folder is expected to hold just this one file, whatever name the task
            // gave it.
            assertEquals("%PDF", new String(Files.readAllBytes(saved[0].toPath())));
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

            // The cut-off transfer yields a null result, opens nothing and toasts the connection
            // error.
            assertNull(activity.new DownloadTask().execute(url).get(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("连接错误！请稍后再试！", ShadowToast.getTextOfLatestToast());
        } finally {
            server.close();
        }
    }

    @Test
    public void privacyAgreementStartsAndStopsPushAndShake() throws Exception {
        MainActivity activity = launch(false);
        activity.jsBridge.setPrivacyValue("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(JCollectionAuth.auth);
        assertFalse(JPushInterface.pushStopped);
        assertTrue(shadowOf(activity.sensorManager).hasListener(activity));
        // The reference is kept because withdrawing consent sets the activity's field to null.
        SensorManager sensorManager = activity.sensorManager;

        activity.jsBridge.setPrivacyValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(JPushInterface.pushStopped);
        assertFalse(shadowOf(sensorManager).hasListener(activity));
        assertNull(activity.sensorManager);
    }

    @Test
    public void strongShakeVibratesAndOpensStoredPageOnlyWhenOneIsStored() throws Exception {
        SensorManager sensorManager = app().getSystemService(SensorManager.class);
        // An accelerometer is added to the shadow so the activity has a sensor to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        MainActivity activity = launch(true);
        // The shake is a reading of 25 on the y axis.
        SensorEventBuilder shake = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 25, 0});
        activity.onSensorChanged(shake.build());
        // With no "yyyurl" stored, even a strong shake opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        store("yyyurl", "https://shake.example/");
        activity.onSensorChanged(shake.build());
        // The stored shake page is opened after a 200 ms vibration.
        assertEquals(200, shadowOf(activity.vibrator).getMilliseconds());
        assertEquals("https://shake.example/", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void loadHiddenViewLoadsTheAddressInTheHiddenWebView() throws Exception {
        MainActivity activity = launch(false);
        activity.jsBridge.loadHiddenView("https://hidden.example/");
        // The hidden view is loaded from a main-thread post, so the looper is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://hidden.example/", shadowOf(activity.hiddenWebView).getLastLoadedUrl());
    }

    @Test
    public void appVersionAndClearingTheMeasuredCache() throws Exception {
        MainActivity activity = launch(false);
        assertEquals("1.0.0", activity.jsBridge.getAppVersion());
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "page.cache"))) {
            out.write(new byte[2048]);
        }
        // 2048 bytes divided by 1024 is reported as "2.00KB".
        assertEquals("2.00KB", activity.jsBridge.getTotalCacheSize());
        activity.jsBridge.clearAllCache();
        assertEquals("0B", activity.jsBridge.getTotalCacheSize());
    }
}
