/*
 * Steers navigation in the main WebView. Before privacy consent, each navigation checks
 * connectivity and shows the offline page when there is none. qrcode links start the zxing scanner
 * once consent and camera permission exist. Hosts outside ignoreLinkPopupHost are handed to
 * activity.openOtherActivity. Main-frame errors and HTTP 500 clear the view and show the offline
 * page for homeUrl. A finished load hides the welcome image, and SSL errors cancel the load.
 */
package app.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.wlbsdt.MainActivity;
import com.example.wlbsdt.R;
import com.google.zxing.activity.CaptureActivity;

import java.util.Arrays;
import java.util.List;

import util.CacheStore;
import util.NetworkChecker;

// 主页面webView
public class MainWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 未同意隐私政策时检查网络状态
        if (!activity.privacyAccepted.equals("true")) {
            // Connectivity is checked only while consent is missing, and the result is stored on
            // the activity.
            activity.networkAvailable = NetworkChecker.isNetworkAvailable(this.activity);
            if (!activity.networkAvailable) {
                Toast.makeText(this.activity, "网络错误!", Toast.LENGTH_LONG).show();
                activity.showNoNetworkPage(url);
                return true;
            }
        }

        String scheme = Uri.parse(url).getScheme();
        if (TextUtils.equals("qrcode", scheme)) {   // 使用zxing扫描二维码
            if (!activity.privacyAccepted.equals("true")) {
                AppState.helper.showPrivacyTip(activity.getResources().getString(R.string.privacyAgreement_title));
                return true;
            }

            String callBackName = "";
            //从url参数中查找callback
            String urlData = url.substring(url.indexOf("?") + 1);
            String[] urlArray = urlData.split("&");
            for (String strParam : urlArray) {
                if (strParam.contains("callback")) {
                    callBackName = strParam.replace("callback=", "");
                    break;
                }
            }
            if (callBackName != null) {
                // The value is stored even when empty, replacing any earlier callback name.
                CacheStore.put("data", "KEY_CallBackName", callBackName, AppState.helper.getContext());
            }

            // 权限检查
            int cameraPermissionState = ContextCompat.checkSelfPermission(activity.getApplication(), Manifest.permission.CAMERA);
            // Without camera permission only the request is made and no scan starts here. true is
            // returned either way, so the WebView never loads a qrcode URL.
            if (cameraPermissionState != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this.activity, new String[]{
                        Manifest.permission.CAMERA
                }, MainActivity.REQUEST_CAMERA_PERMISSION);
            } else {
                // zxing的activity
                Intent intent = new Intent(activity, CaptureActivity.class);
                activity.startActivityForResult(intent, MainActivity.REQUEST_RESULT_CAMERA);
            }
            return true;
        }

        // 不在忽略列表中的host用新页面打开
        String ignoreLinkPopupHost = AppState.helper.getString("ignoreLinkPopupHost", "");
        // The list is semicolon-separated and compared case-insensitively with the host. For
        // example, "a.com;B.com" keeps b.com in this view but opens c.com elsewhere. An empty
        // list, the offline page, or a URL without a host loads in place.
        if (!ignoreLinkPopupHost.isEmpty() && !url.contains("noNetwork.html")) {
            List<String> hosts = Arrays.asList(ignoreLinkPopupHost.toLowerCase().split(";"));
            String urlHost =  Uri.parse(url).getHost();
            if (urlHost != null && !hosts.contains(urlHost.toLowerCase())) {
                activity.openOtherActivity(url,"");
                return true;
            }
        }
        // Loading here and returning true keeps every navigation inside this client's rules.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures react; subresource errors, such as a failed image, are ignored.
        if (request.isForMainFrame()) {
            Toast.makeText(this.activity, "网络错误，连接超时！" + error.getDescription(), Toast.LENGTH_LONG).show();
            activity.webView.loadUrl("about:blank");
            activity.showNoNetworkPage(activity.homeUrl);
        }
    }

    @Override
    public void onReceivedHttpError(final WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        int statusCode = errorResponse.getStatusCode();
        // Only status 500 is handled; other HTTP error codes leave the page as loaded.
        if (500 == statusCode) {
            Toast.makeText(this.activity, "请求服务端错误!" + errorResponse.getReasonPhrase(), Toast.LENGTH_LONG).show();
            activity.webView.loadUrl("about:blank");
            activity.showNoNetworkPage(activity.homeUrl);
        }
    }

    /** 页面加载完成后隐藏欢迎图片
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The welcome image is looked up on every finished load and set INVISIBLE, so it keeps its
        // layout space.
        activity.imageView = activity.findViewById(R.id.welcomeImageView);
        activity.imageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling rejects the certificate, so any page with an SSL error does not load.
        handler.cancel();
    }
}
