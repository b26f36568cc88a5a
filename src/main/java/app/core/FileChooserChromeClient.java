/*
 * Routes WebView file-input requests to the main activity. Without privacy consent it shows the
 * privacy tip and returns false, so no chooser opens. Otherwise it stores the WebView's callback
 * on the activity and calls openImageChooser. It then returns true, so a result must later be
 * delivered through that stored callback.
 */
package app.core;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.example.wlbsdt.MainActivity;
import com.example.wlbsdt.R;

/** file选择器Chrome类
 */
public class FileChooserChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserChromeClient(MainActivity activity) {
        super();
        this.activity=activity;

    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // 隐私政策检查
        if (!activity.privacyAccepted.equals("true")) {
            AppState.helper.showPrivacyTip( activity.getResources().getString(R.string.privacyAgreement_title));
            return false;
        }

        activity.filePathCallback = filePathCallback;
        activity.openImageChooser("");
        return true;
    }
}
