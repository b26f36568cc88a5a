/*
 * Robolectric tests for the main page's WebViewClient, taken from the WebView's shadow. They call
 * shouldOverrideUrlLoading, the error callbacks and the SSL callback directly. They then check
 * what the WebView loads, which activity starts, what is stored and which dialog appears.
 */
package app.core;

import static com.example.wlbsdt.TestSupport.app;
import static com.example.wlbsdt.TestSupport.launch;
import static com.example.wlbsdt.TestSupport.store;
import static com.example.wlbsdt.TestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.example.wlbsdt.MainActivity;
import com.example.wlbsdt.OtherActivity;
import com.example.wlbsdt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainWebViewClientTest {
    /**
     * Must match the client's URL exactly, all four slashes included, for the equality checks to
     * pass.
     */
    private static final String NO_NETWORK = "file:////android_asset/web/noNetwork.html";

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void offlineLinkShowsNoNetworkPageAndKeepsItsAddress() throws Exception {
        MainActivity activity = launch(false);
        // A null active network makes the availability check return false.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "https://portal.example:8080/news"));
        assertEquals(NO_NETWORK, shadowOf(activity.webView).getLastLoadedUrl());
        // The blocked address is kept under requesturl.
        assertEquals("https://portal.example:8080/news", stored("requesturl"));
    }

    @Test
    public void scanBeforeAgreementShowsPrivacyTip() throws Exception {
        MainActivity activity = launch(false);
        client(activity).shouldOverrideUrlLoading(activity.webView, "qrcode://scan?callback=onScan");
        // No activity starts before agreement; the privacy dialog shows instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.privacyAgreement_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void hostsOutsideIgnoreListOpenInOtherActivity() throws Exception {
        MainActivity activity = launch(false);
        // Hosts are separated by ";".
        store("ignoreLinkPopupHost", "portal.example;a.example");
        client(activity).shouldOverrideUrlLoading(activity.webView, "https://b.example/x");
        // A host that is not listed opens in OtherActivity.
        assertEquals(OtherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // "A.example" still matches the listed "a.example", so host matching ignores case and the
        // link loads in place.
        client(activity).shouldOverrideUrlLoading(activity.webView, "https://A.example/y");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://A.example/y", shadowOf(activity.webView).getLastLoadedUrl());
        // A scheme that is not a web link starts no page and is loaded in the same WebView.
        client(activity).shouldOverrideUrlLoading(activity.webView, "tel:10086");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("tel:10086", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void mainFrameLoadErrorAndServerErrorShowNoNetworkPage() throws Exception {
        MainActivity activity = launch(false);
        WebResourceRequest request = new WebResourceRequest() {
            // The request targets homeUrl in the main frame, the case the client reacts to.
            public Uri getUrl() { return Uri.parse(activity.homeUrl); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        client(activity).onReceivedHttpError(activity.webView, request, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        // After a 404, homeUrl is still the last load, so a 404 does not switch to the no-network
        // page, while the 500 below does.
        assertEquals(activity.homeUrl, shadowOf(activity.webView).getLastLoadedUrl());
        client(activity).onReceivedHttpError(activity.webView, request, new WebResourceResponse("text/html", "utf-8", 500, "Error", Map.of(), null));
        assertEquals(NO_NETWORK, shadowOf(activity.webView).getLastLoadedUrl());
        // Reloading homeUrl first means the next assertion proves that the timeout error itself
        // loads the no-network page.
        activity.webView.loadUrl(activity.homeUrl);
        client(activity).onReceivedError(activity.webView, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            public CharSequence getDescription() { return "timeout"; }
        });
        assertEquals(NO_NETWORK, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void sslErrorIsCancelled() throws Exception {
        MainActivity activity = launch(false);
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The SslError argument is null, so the test passes only if the client cancels without
        // reading the error.
        client(activity).onReceivedSslError(activity.webView, handler, null);
        // Cancelling stops the page with the certificate error from loading.
        assertTrue(shadowOf(handler).wasCancelCalled());
    }
}
