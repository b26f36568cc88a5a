/*
 * Shows one web page per activity instance, titled from its intent, and exposes JsBridge to the
 * page as "android". onCreate records the activity in AppState, shows a progress dialog shared
 * through DialogHolder and loads the intent URL. The dialog closes when the page finishes or when
 * the bridge closes it. onResume records the activity again, so AppState points at whichever page
 * is on top after a return.
 */
package com.example.wlbsdt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.AppState;
import app.core.DialogHolder;
import app.core.JsBridge;
import app.core.OtherDismissListener;

// 首页之外的页面：带标题的 WebView，使用同一个 JS 接口
public class OtherActivity extends Activity {
    public WebView webView;
    public ProgressDialog progressDialog;//加载时的进度条
    // 供前端调用的 JS 接口对象
    public JsBridge jsBridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        // Both title and url come from extras that openPage fills in.
        setTitle(getIntent().getStringExtra("title"));
        // 设置当前Activity
        AppState.activity = this;
        AppState.pageType = "other";

        webView = findViewById(R.id.otherWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        jsBridge = new JsBridge(this);
        webView.addJavascriptInterface(jsBridge, "android");
        webView.setWebViewClient(new OtherWebViewClient());

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在加载 ，请等待...");
        // Back can cancel the spinner, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new OtherDismissListener(this));
        progressDialog.show();
        // 页面可通过 closeProgress 关闭进度框
        DialogHolder.dialog = progressDialog;

        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.activity = this;
        AppState.pageType = "other";
    }

    /**
     * 打开新的页面
     * */
    public void openPage(String url, String title) {
        // Each call stacks a new OtherActivity, even for a URL that is already open.
        Intent intent = new Intent(this, OtherActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * 链接在本页面内打开，加载完成后关闭进度框
     * */
    public class OtherWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The field can be null, as the tests show after closeProgress.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
}
