/*
 * WebView client that adds no behaviour: the constructor ignores its activity argument and
 * page-finish only calls the default.
 */
package app.core;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.wlbsdt.MainActivity;

public class BlankWebViewClient extends WebViewClient {
    public BlankWebViewClient(MainActivity activity) {
        super();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
