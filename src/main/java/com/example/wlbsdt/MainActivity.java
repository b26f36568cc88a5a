/*
 * Hosts the app's main screen: a full-screen WebView that loads the home page and gets a
 * JavaScript object registered as "android", plus the native features that pages reach through it.
 * Launch intents, QR scans and shake gestures open URLs in OtherActivity. File upload requests
 * walk a chain of storage and camera permission prompts before a picker starts, and its result
 * goes back through filePathCallback. Downloads and hidden-page loads arrive from the download
 * listener or from non-exported broadcasts; each download runs on an AsyncTask that saves into the
 * app's external Downloads folder and then offers the file to a viewer. Push, shake and sensors
 * start only once privacyAccepted is "true", read from stored preferences at launch or set later
 * by PrivacyReceiver.
 */
package com.example.wlbsdt;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.core.AppState;
import app.core.AuthInitializer;
import app.core.BlankWebViewClient;
import app.core.FileChooserChromeClient;
import app.core.JsBridge;
import app.core.MainDismissListener;
import app.core.MainWebViewClient;

import cn.jiguang.api.utils.JCollectionAuth;

import com.google.zxing.activity.CaptureActivity;

import org.json.JSONObject;

import util.CacheStore;
import util.NetworkChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.UUID;

// 应用主 Activity 宿主，承载 WebView 与首页的平台能力入口。
public class MainActivity extends Activity implements SensorEventListener {

    /**
     * Both storage permissions are requested together by openImageChooser, and the answer arrives
     * under REQUEST_STORAGE_PERMISSIONS, where only the first grant result is checked.
     */
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // ATTACH_FILE_REQUEST：选择上传文件的请求码
    private final static int ATTACH_FILE_REQUEST = 1;
    // REQUEST_CAMERA_PERMISSION：扫码前请求相机权限的回调
    public final static int REQUEST_CAMERA_PERMISSION = 110;
    // 扫码页面返回的请求码
    public final static int REQUEST_RESULT_CAMERA = 11002;
    // 请求读写文件夹权限的回调
    private final static int REQUEST_STORAGE_PERMISSIONS = 111;
    // 请求获取相机权限的回调
    private final static int REQUEST_UPLOAD_CAMERA_PERMISSION = 112;
    /**
     * Used when onActivityResult handles request code 2; the permission handler starts location
     * after this prompt whether or not the user granted it.
     */
    public final static int REQUEST_LOCATION_PERMISSION = 1132;
    /**
     * Paired with request code 3 in onActivityResult and handled the same way as
     * REQUEST_LOCATION_PERMISSION, so the two differ only in which result path led there.
     */
    public final static int REQUEST_MY_LOCATION_PERMISSION = 1133;
    /**
     * When this code comes back and fine location is still missing, the handler asks again under
     * REQUEST_ACCESS_FINE_LOCATION.
     */
    private final static int REQUEST_TO_GRANT_LOCATION = 114;
    /**
     * No branch in onRequestPermissionsResult reacts to this code, so an answer under it ends the
     * chain of location prompts.
     */
    public final static int REQUEST_ACCESS_FINE_LOCATION = 113;
    // 响应WebView中的图片选择事件字段，以便于在"拍照"返回图片时使用
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Main visible WebView, set up in onCreate; every JavaScript callback in this class runs on it
     * through loadUrl with a javascript: URL.
     */
    public WebView webView;
    /**
     * Second WebView that only HiddenViewReceiver loads pages into.
     */
    public WebView hiddenWebView;
    public ImageView imageView;
    /**
     * Shared by all DownloadTask instances: the first onPreExecute creates and shows it, and the
     * first onPostExecute to finish dismisses it and sets it back to null, so overlapping
     * downloads share one dialog.
     */
    public ProgressDialog progressDialog;//加载时的进度条
    /**
     * Starts at 0, so the first back press always differs by more than 1200 ms and shows the exit
     * tip.
     */
    public long lastBackPressTime = 0;// 上次点击后退键(物理或屏幕)的时间
    // 记录当前连接是否可用
    public boolean networkAvailable = false;
    // 首页链接地址
    public String homeUrl = "https://portal.example:8080/";
    // 图片文件路径，响应拍照事件写入文件到磁盘
    public String cameraImagePath = "";
    // 是否已经同意隐私协议
    public String privacyAccepted = "false";
    // 供前端调用的 JS 接口对象
    public JsBridge jsBridge;
    // 摇一摇使用的传感器管理
    public SensorManager sensorManager;
    // 摇一摇时的震动
    public Vibrator vibrator;
    // onCreate 中注册、onDestroy 中注销的广播接收者
    public BroadcastReceiver privacyReceiver, jsCallbackReceiver, hiddenViewReceiver, downloaderTaskReceiver;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        //沉浸式状态栏
        int colorId = android.R.color.transparent;
        // Transparent color for both system bars; together with the layout flags below, the page
        // draws underneath the status bar.
        int  color = AppState.helper.getContext().getColor(colorId);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        // Lays content out behind the status bar while keeping stable insets, so the layout does
        // not jump when the bars change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Consent is read from stored preferences under the key JCollectionAuth; with the empty
        // default, push extras, shake and AuthInitializer stay off until PrivacyReceiver reports
        // "true".
        privacyAccepted = AppState.helper.getString("JCollectionAuth", "");
        // Called before JPushInterface.init, the same order PrivacyReceiver uses after consent.
        JCollectionAuth.enableAutoWakeup(MainActivity.this, false);
        // 极光推送初始化
        cn.jpush.android.api.JPushInterface.init(MainActivity.this);
        // 如果用户已同意隐私协议，启用摇一摇并进行初始化
        if (privacyAccepted.equals("true")) {
            // sensorManager and vibrator are assigned only on this path or in PrivacyReceiver,
            // which is why registerSensorListener checks consent before touching them.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // 设置震动效果
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Created and started only when consent is already stored, so a first launch without
            // consent skips it.
            AuthInitializer authInitializer = new AuthInitializer(this);
            authInitializer.start(false);
        }
        // 设置当前Activity
        AppState.activity = this;
        // Set before the launch URL is handled below; onResume sets the same two values again each
        // time this activity returns to the front.
        AppState.pageType = "main";
        // Stores the home URL under ServerUrl in the data store on every launch.
        CacheStore.put("data", "ServerUrl", homeUrl, AppState.helper.getContext());

        Intent intent = getIntent();
        // A url extra takes priority, and the Uri's url query parameter is read only when that
        // extra is missing. Either way the page opens in OtherActivity while this activity still
        // loads its own home page below.
        String  url = intent.getStringExtra("url");
        if (url != null){
            // 启动时带有链接则直接打开
            openOtherActivity(url, "");
        } else if(intent.getData() != null){
            // 通过 Uri 启动时从参数中读取链接
            Uri uri=intent.getData();
            // getQueryParameter returns the decoded value, so a Uri ending in ?url=abc gives
            // "abc"; a Uri without that parameter opens nothing.
            url = uri.getQueryParameter("url");
            if(url != null){
                openOtherActivity(url, "");
            }

        }

        // 加载网页
        webView = findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        // 默认编码
        webSettings.setDefaultTextEncodingName("utf-8");
        // Needed both for the "android" bridge and for every javascript: callback string this
        // class loads.
        webSettings.setJavaScriptEnabled(true);
        // 开启DOM
        webSettings.setDomStorageEnabled(true);
        // 支持文件
        webSettings.setAllowFileAccess(true);
        // 开启应用缓存
        webSettings.setAppCacheEnabled(true);
        // The WebView's app cache is placed in the application cache directory.
        String dir = getApplication().getCacheDir().getAbsolutePath(); // 设置缓存路径
        webSettings.setAppCachePath(dir);
        // 开启数据库
        webSettings.setDatabaseEnabled(true);
        // Registered before the first loadUrl so the object is present when the home page's
        // scripts first run; onKeyUp reads its curIsMainPage value.
        jsBridge = new JsBridge(this);
        // 注册名为 android 的对象供前端调用
        webView.addJavascriptInterface(jsBridge, "android");
        //加上这串代码供WebVIew不使用默认浏览器，自行处理点击事件
        webView.setWebViewClient(new MainWebViewClient(this));
        // 使用自定义 WebChromeClient 以便响应弹出文件选择对话框
        webView.setWebChromeClient(new FileChooserChromeClient(this));
        // 设置自适应屏幕，两者合用
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccess(true);
        //缩放操作
        webView.getSettings().setSupportZoom(true);
        //自适应屏幕操作
        webView.getSettings().setLoadWithOverviewMode(true);
        // 注册文件下载
        webView.setDownloadListener(new FileDownloadListener());
        // 未同意隐私协议时先检查网络，无网络则显示无网络页面
        if (!privacyAccepted.equals("true") && !(networkAvailable = NetworkChecker.isNetworkAvailable(MainActivity.this))) {
            // Reached only when consent is missing and the network check fails; networkAvailable
            // is updated only by this check, because && stops evaluating once consent is "true".
            Toast toast = Toast.makeText(MainActivity.this, "网络错误!", Toast.LENGTH_LONG);
            toast.show();
            // Shows the bundled offline page and remembers homeUrl under requesturl.
            showNoNetworkPage(homeUrl);
            // 未联网提示
            Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
        } else {
            // 加载服务页面
            webView.loadUrl(homeUrl);
        }

        // The hidden view gets only a client; none of the settings applied to webView above are
        // applied to it.
        hiddenWebView = findViewById(R.id.webView2);
        hiddenWebView.setWebViewClient(new BlankWebViewClient(this));
        // 隐私协议已经同意的消息接收
        IntentFilter privacyFilter=new IntentFilter();
        // Each receiver below is registered as not exported, so only broadcasts sent from inside
        // this app reach it; all four are unregistered in onDestroy.
        privacyFilter.addAction("android.net.conn.loadPrivacyAgreement");
        privacyReceiver = new PrivacyReceiver();
        ContextCompat.registerReceiver(this, privacyReceiver, privacyFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // jsBridge中调用方法后的回调
        IntentFilter callbackFilter=new IntentFilter();
        // Broadcasts on this action carry a "json" extra that is handed to callJsCallback.
        callbackFilter.addAction("android.wlbsdt.mainLocation");
        jsCallbackReceiver = new JsCallbackReceiver();
        ContextCompat.registerReceiver(this, jsCallbackReceiver, callbackFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 隐藏的WebView加载页面
        IntentFilter urlFilter=new IntentFilter();
        // Broadcasts on this action carry a "url" extra that is loaded into hiddenWebView.
        urlFilter.addAction("android.net.conn.loadHiddenView");
        hiddenViewReceiver = new HiddenViewReceiver();
        ContextCompat.registerReceiver(this, hiddenViewReceiver, urlFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 文件下载任务
        IntentFilter downloaderTaskFilter=new IntentFilter();
        // Broadcasts on this action carry a "url" extra handed straight to a new DownloadTask,
        // without the consent check that FileDownloadListener makes.
        downloaderTaskFilter.addAction("android.wlbsdt.downloaderTask");
        downloaderTaskReceiver = new DownloaderTaskReceiver();
        ContextCompat.registerReceiver(this, downloaderTaskReceiver, downloaderTaskFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    @Override
    public void onStart() {
        super.onStart();
        // 调用前端注册的页面打开回调
        String openPageCallBackName = AppState.helper.getString("KEY_openPageCallBackName", "");
        // Runs each time the activity becomes visible. An empty name means nothing is pending; the
        // name is cleared after one call, so each registered callback fires once. Example: a
        // stored name onOpen produces javascript:onOpen().
        if (!openPageCallBackName.isEmpty()) {
            String openPageCallbackScript = "javascript:" + openPageCallBackName + "()";
            webView.loadUrl(openPageCallbackScript);
            // 调用之后将回调名清空
            CacheStore.put("data", "KEY_openPageCallBackName", "", AppState.helper.getContext());
        }
    }

    /**
     * 按下返回键时的回调(包括物理键与屏幕上的)
     * */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // Back first walks WebView history, but only while jsBridge reports that the current page
        // is not the main page; on the main page, or with no history, it falls through to the exit
        // check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 首页点击为返回首页按钮，非首页同WebView后一页
            if (this.webView.canGoBack() && jsBridge.curIsMainPage.equals("false")) {
                // 可以回退，执行WebView的退回一页操作, 同时首页不是当前页面
                webView.goBack();
            } else {
                long currentTime = System.currentTimeMillis();
                // Two presses within 1200 ms exit. Example: a press at 10000 shows the tip and
                // stores 10000; a press at 10800 differs by 800 and exits, while one at 11500
                // differs by 1500, shows the tip again and stores 11500.
                if (currentTime - lastBackPressTime > 1200) {
                    Toast toast = Toast.makeText(MainActivity.this, getString(R.string.main_press_again_exit_tip), Toast.LENGTH_LONG);
                    toast.show();
                    lastBackPressTime = currentTime;
                } else {
                    // System.exit ends the whole process, not just this activity.
                    System.exit(0);
                }
            }
            // Back is consumed in every branch, so the default finish never runs.
            return true;
        }
        return super.onKeyUp(keyCode, msg);
    }

    /**
     * 权限回调
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read, since each request here asks for a single
        // permission or treats the storage pair as one.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // 使用摄像头的权限申请
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已被授予，开启相机跳转到相机扫描二维码
                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                // The scanner's answer comes back to onActivityResult under REQUEST_RESULT_CAMERA.
                startActivityForResult(intent, REQUEST_RESULT_CAMERA);
            } else {
                // 权限被拒绝
                Toast toast = Toast.makeText(MainActivity.this, "相机权限被拒绝，您必须允许相机权限才能进行二维码扫描，请在应用管理中打开权限。", Toast.LENGTH_LONG);
                toast.show();
            }
        }
        // Last step of the upload chain (openImageChooser, storage prompt, camera prompt): the
        // chooser is reopened whether or not the camera was granted, and source tells it whether
        // capture may be offered.
        if (requestCode == REQUEST_UPLOAD_CAMERA_PERMISSION) {
            String source = "";
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已经被授予
                source = "CAMERA";
            } else {
                // 权限被拒绝
                source = "";
                Toast toast = Toast.makeText(MainActivity.this, "相机权限被拒绝，仅能选择本地文件上传，您必须允许相机权限才能拍照上传。", Toast.LENGTH_LONG);
                toast.show();
            }
            // 用户响应权限对话框之后再打开选择框
            openImageChooser(source);
        }
        // 使用读内存的权限申请
        if (requestCode == REQUEST_STORAGE_PERMISSIONS) {
            // Granted storage moves on to the camera prompt when needed; a denial answers the
            // pending chooser with null, because the WebView waits for exactly one reply to each
            // file chooser request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 获取读写权限之后再申请获取摄像头权限，如果拒绝了权限，只能选择本地文件上传
                if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 没有权限
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            REQUEST_UPLOAD_CAMERA_PERMISSION);
                } else {
                    // 拥有权限，直接调用系统相机
                    openImageChooser("CAMERA");
                }
            } else {
                // 权限被拒绝
                Toast toast = Toast.makeText(MainActivity.this, "访问设备文件权限被拒绝，您必须允许该权限才能上传文件，请在应用管理中打开权限。", Toast.LENGTH_LONG);
                toast.show();
                // Null tells the page the selection was cancelled; clearing the field keeps later
                // results from reaching a callback that has already been answered.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        }
        // 调整定位权限，启用上传定位
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Location is started after the prompt whatever the user chose.
            AppState.helper.startLocation();
        }
        // 调整相关的定位权限，启用上传定位
        if (requestCode == REQUEST_MY_LOCATION_PERMISSION) {
            AppState.helper.startLocation();
        }
        // 仍没有定位权限时再次申请
        if (requestCode == REQUEST_TO_GRANT_LOCATION
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks again under REQUEST_ACCESS_FINE_LOCATION, which this handler does not answer,
            // so this repeat happens at most once per chain.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * 调用系统图片选择框
     * @param: "CAMERA"有相机使用权限
     * */
    public final void openImageChooser(String source) {
        // Without storage permission no picker starts; the permission answer re-enters this method
        // through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 没有读写文件夹权限
            ActivityCompat.requestPermissions(this, storagePermissions,
                    REQUEST_STORAGE_PERMISSIONS);
        } else {
            // 拥有读写文件夹权限，进行上传
            Intent realIntent;
            // 没有相机可用时只选择图片
            if (!source.equals("CAMERA")   &&
                    ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The plain image picker is used only when source is not "CAMERA" and camera
                // permission is missing; a granted camera leads to the capture chooser even with
                // an empty source.
                realIntent =   new Intent(Intent.ACTION_GET_CONTENT);
                realIntent.setType("image/*");
            }
            else {
                boolean isPlatVivo = false;
                String manufacturer = "";
                try {
                    manufacturer = android.os.Build.MANUFACTURER;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Devices whose manufacturer name contains vivo, in any letter case, get the plain
                // image picker instead of the capture chooser.
                if (!manufacturer.equals("") && manufacturer.toLowerCase().contains("vivo")) {
                    isPlatVivo = true;
                }
                if (isPlatVivo) {
                    realIntent =   new Intent(Intent.ACTION_GET_CONTENT);
                    realIntent.setType("image/*");
                }
                else {
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    galleryIntent.setType("*/*");
                    // A fresh path on external storage, named by the current milliseconds plus
                    // .jpg, is stored before launch so onActivityResult can find the photo, since
                    // a capture written to EXTRA_OUTPUT comes back without a data Uri.
                    cameraImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
                    // The chooser lists any openable file type, with the camera capture intent
                    // added as an extra choice.
                    Intent chooserIntent = Intent.createChooser(galleryIntent, "选择操作");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureIntent });
                    realIntent = chooserIntent;
                }
            }
            // Every picker variant answers under ATTACH_FILE_REQUEST.
            startActivityForResult(realIntent, ATTACH_FILE_REQUEST);
        }
    }

    /**
     * 活动回调
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A scan result is read from the qr_scan_result extra. With no stored KEY_CallBackName
            // it is opened only if AppState.isValidQrResult accepts it; with a stored name it is
            // sent to that JavaScript function instead.
            if (requestCode == REQUEST_RESULT_CAMERA && resultCode == RESULT_OK){
                Bundle bundle = data.getExtras();
                String code = bundle.getString("qr_scan_result");
                String qrCodeRequestCallBackName = AppState.helper.getString("KEY_CallBackName", "");
                // 如果没有待回调的二维码请求，只扫码查看
                if (qrCodeRequestCallBackName.equals("")) {
                    // 扫码结果返回之后跳转到该地址
                    if (AppState.isValidQrResult(code)) {
                        openOtherActivity(code, "");
                    } else {
                        // 扫描结果不是链接提示
                        Toast toast = Toast.makeText(MainActivity.this, "扫描失败！", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    // 回调JS端方法
                    callJsCallback(code);
                }
            } else if (requestCode == ATTACH_FILE_REQUEST && resultCode == RESULT_OK) {
                // A picker returns a data Uri; a capture returns none, so the stored photo path is
                // used. With a data Uri, clip items are gathered first, but a non-null data string
                // replaces them because it is assigned afterwards.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                Uri[] uriArrs = null;
                // 设置上传文件
                if (result == null && !TextUtils.isEmpty(cameraImagePath)) {
                    Uri imageUri = Uri.fromFile(new File(cameraImagePath));
                    uriArrs = new Uri[] { imageUri };
                    //进行扫描，使得立即访问content可以访问到该图片
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                }
                if (result != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        uriArrs = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            uriArrs[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        uriArrs = new Uri[] { Uri.parse(dataString) };
                    }
                }
                // Answers the WebView's pending chooser and drops it; uriArrs stays null when
                // there is neither a Uri nor a photo path, which the page sees as no selection.
                filePathCallback.onReceiveValue(uriArrs);
                filePathCallback = null;
            } else if (requestCode == 2) {
                // 申请定位权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // 定位权限申请
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_LOCATION_PERMISSION);
                } else {
                    // 定位权限已经申请成功，启动定位查询工作
                    AppState.helper.startLocation();
                }
            } else if (requestCode == 3) {
                // 申请定位权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // 定位权限申请
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_MY_LOCATION_PERMISSION);
                } else {
                    // 定位权限已经申请成功，启动定位查询工作
                    AppState.helper.startLocation();
                }
            } else {
                // Every other request code, and any cancelled chooser or scan, lands here and
                // answers a pending file callback with null, so a cancelled picker does not leave
                // the WebView waiting.
                if (filePathCallback == null) return;
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        } catch (Exception e) {
            // Exceptions from any branch above are printed and the activity carries on.
            e.printStackTrace();
        }
    }

    /**
     * 传入需要打开的URL和Title，打开其它Activity页面
     * */
    public void openOtherActivity(String url, String title) {
        // Each call starts a new OtherActivity with url and title extras; every caller in this
        // class passes an empty title.
        Intent intent = new Intent(this, OtherActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * 无网络连接时显示提示页面，并记录请求的地址
     * */
    public void showNoNetworkPage (String url) {
        // Loads the offline page bundled in the app's assets, then stores the requested URL under
        // requesturl in the data store.
        webView.loadUrl("file:////android_asset/web/noNetwork.html");
        CacheStore.put("data", "requesturl", url, AppState.helper.getContext());
    }

    /**
     * 文件下载时，根据文件的内容类型(Content-Type)生成一个文件名
     * mimeType表示文件内容的类型
     * */
    public String buildFileNameFromMime(String mimeType) {
        // The name is a random UUID with its dashes removed, 32 hex characters, plus an extension
        // chosen from the content type.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // 响应没有 Content-Type 时按未知类型处理
        if (mimeType == null) {
            mimeType = "";
        }
        // 未匹配到其它类型时，仅在包含 pdf 时使用 pdf 扩展名
        String fileAppend = mimeType.contains("pdf") ? "pdf" : null;
        // Checks run in order and the first match wins; the earlier pdf value survives only when
        // none of them matches. Example: application/vnd.ms-excel contains ms-excel and gives xls,
        // and image/jpeg gives jpg. The Office XML types contain none of the shorter markers, so
        // each reaches its own check.
        if (mimeType.contains("ms-word") || mimeType.contains("msword")) {
            fileAppend = "doc";
        } else if (mimeType.contains("openxmlformats-officedocument.wordprocessingml.document")) {
            fileAppend = "docx";
        } else if (mimeType.contains("ms-excel")) {
            fileAppend = "xls";
        } else if (mimeType.contains("openxmlformats-officedocument.spreadsheetml.sheet")) {
            fileAppend = "xlsx";
        } else if (mimeType.contains("text/plain")) {
            fileAppend = "txt";
        } else if (mimeType.contains("openxmlformats-officedocument.presentationml.presentation")) {
            fileAppend = "pptx";
        } else if (mimeType.contains("ms-powerpoint")) {
            fileAppend = "ppt";
        } else if (mimeType.contains("jpg") || mimeType.contains("jpeg")) {
            fileAppend = "jpg";
        } else if (mimeType.contains("gif")) {
            fileAppend = "gif";
        } else if (mimeType.contains("bmp")) {
            fileAppend = "bmp";
        } else if (mimeType.contains("png")) {
            fileAppend = "png";
        } else if (mimeType.contains("tif")) {
            fileAppend = "tif";
        }
        return uuid + "." + fileAppend;
    }

    /**
     * Only the URL is used; user agent, disposition, type and length are ignored here, and
     * DownloadTask reads the name and type again from the response headers.
     */
    public class FileDownloadListener implements DownloadListener {
        /**
         * 文件下载
         * */
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Without consent, a privacy prompt is shown instead of downloading; with consent,
            // external storage must also be mounted.
            if (privacyAccepted.equals("true")) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    DownloadTask downloadTask = new DownloadTask();
                    downloadTask.execute(url);
                } else {
                    // 没有SD卡
                    Toast toast = Toast.makeText(MainActivity.this, "需要SD卡。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
                AppState.helper.showPrivacyTip(getResources().getString(R.string.privacyAgreement_title));
            }
        }
    }

    /**
     * 响应隐私协议点击后通过广播发来的已经点击同意后的消息，尝试启动极光推送服务
     * */
    public class PrivacyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "true" value turns on push, the sensor services and the shake listener at once,
            // since onResume has already run. A "false" value undoes this only if consent was on,
            // so sensorManager is non-null when its listener is removed.
            String value = intent.getStringExtra("value");
            if (value.equals("true")) {
                privacyAccepted = value;
                // Consent is passed to the push SDK before init and resumePush.
                JCollectionAuth.setAuth(MainActivity.this, true);
                JCollectionAuth.enableAutoWakeup(MainActivity.this, false);
                cn.jpush.android.api.JPushInterface.init(MainActivity.this);
                // 开启push服务
                cn.jpush.android.api.JPushInterface.resumePush(MainActivity.this);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // 设置震动效果
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                registerSensorListener();
            } else if (value.equals("false")) {
                // 如果已经初始化过
                if (privacyAccepted.equals("true")) {
                    privacyAccepted = value;
                    cn.jpush.android.api.JPushInterface.stopPush(MainActivity.this);
                    sensorManager.unregisterListener(MainActivity.this);
                    sensorManager = null;
                    vibrator = null;
                }
            }
        }
    }

    /**
     * 调用JS端方法后收到的广播
     * */
    public class JsCallbackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The json extra is passed on unchanged; callJsCallback quotes it, and does nothing
            // when no callback name is stored.
            String json = intent.getStringExtra("json");
            // 通过json字符串回调相应的回调方法
            callJsCallback(json);
        }
    }

    /**
     * Js异步回调的回调函数
     * */
    public final void callJsCallback(String result) {
        // 设置了等待的二维码请求
        String qrCodeRequestCallBackName = AppState.helper.getString("KEY_CallBackName", "");
        // Example: with stored name onScan and result a"b, JSONObject.quote gives "a\"b", and the
        // page runs javascript:onScan("a\"b"). The name is cleared after one call, so each request
        // gets a single answer.
        if (!qrCodeRequestCallBackName.equals("")) {
            // 将结果作为 JS 字符串字面量传入，避免注入脚本
            String qrCallbackScript = "javascript:" + qrCodeRequestCallBackName + "(" + JSONObject.quote(result) + ")";
            webView.loadUrl(qrCallbackScript);
            // 调用之后将回调名清空
            CacheStore.put("data", "KEY_CallBackName", "", AppState.helper.getContext());
        }
    }

    /**
     * 隐藏的WebView加载url
     */
    public class HiddenViewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 加载服务页面
            String url = intent.getStringExtra("url");
            // The URL carried by the broadcast is loaded into the hidden view, which uses
            // BlankWebViewClient.
            hiddenWebView.loadUrl(url);
        }
    }

    /**
     * 文件下载任务，通过url从服务端下载下来
     * */
    public class DownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Runs off the main thread. Only a 200 response is saved; any other status, a malformed
         * URL or an I/O error returns null, which onPostExecute reports as a connection error.
         */
        @Override
        public String doInBackground(String... params) {
            // 下载地址
            String urlStr = params[0];
            HttpURLConnection httpURLConnection = null;
            InputStream inputStream = null;
            try {
                // 连接服务器，获取数据
                httpURLConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                // Three-second read timeout; no connect timeout is set here.
                httpURLConnection.setReadTimeout(3000);
                //设置相应的请求方法；
                httpURLConnection.setRequestMethod("GET");//get方式下载
                httpURLConnection.setDoInput(true);//允许读取返回数据
                //判断是否请求成功
                if (200 == httpURLConnection.getResponseCode()) {
                    //获取数据
                    inputStream = httpURLConnection.getInputStream();
                    String fileName = "";
                    String cd = httpURLConnection.getHeaderField("Content-Disposition");
                    // The file name comes from Content-Disposition when that header is non-empty,
                    // otherwise from Content-Type through buildFileNameFromMime.
                    if (cd != null && cd.length() >= 1) {
                        // 文件名
                        if (cd.indexOf("'zh_cn'") > -1) {
                            // Example: a header ending in filename*=UTF-8'zh_cn'a%20b.txt splits
                            // into a second part a%20b.txt, which decodes to a b.txt.
                            String[] ss = cd.split("'zh_cn'");
                            if (ss.length > 1) {
                                fileName = URLDecoder.decode(ss[1], "UTF-8");
                            } else {
                                fileName = buildFileNameFromMime(httpURLConnection.getHeaderField("Content-Type"));
                            }
                        } else {
                            // Example: attachment; filename="r%20a.pdf"; size=9 gives "r%20a.pdf";
                            // size=9 after this split, r%20a.pdf after cutting at the semicolon
                            // and removing quotes, and r a.pdf after decoding.
                            String[] ss = cd.split("filename=");
                            if (ss.length > 1) {
                                // 去掉文件名的引号与其后的参数
                                fileName = URLDecoder.decode(ss[1].split(";")[0].replace("\"", "").trim(), "UTF-8");
                            } else {
                                fileName = buildFileNameFromMime(httpURLConnection.getHeaderField("Content-Type"));
                            }
                        }
                    } else {
                        fileName = buildFileNameFromMime(httpURLConnection.getHeaderField("Content-Type"));
                    }
                    // 只保留文件名部分，防止写到下载目录之外
                    fileName = new File(fileName).getName();
                    // 将获取的流保存到 Environment.DIRECTORY_DOWNLOADS
                    saveToDownloads(fileName, inputStream);
                    // On success the input stream is closed here; saveToDownloads closes only its
                    // own output stream.
                    inputStream.close();
                    // onPostExecute looks for this exact name in the Downloads folder to decide
                    // whether saving worked.
                    return fileName;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnect runs on every path, including failures and non-200 responses.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();//断开连接
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(String fileName) {
            super.onPostExecute(fileName);
            // 关闭进度框
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // toast stays null on the success path and on the two paths that show their own
            // toasts; it is shown at the end only for the connection error and the exception path.
            Toast toast = null;
            if (fileName == null) {
                // 如果连接错误
                toast = Toast.makeText(MainActivity.this, "连接错误！请稍后再试！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
            } else {
                try {
                    ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
                    File downloadDir = contextWrapper.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(downloadDir, fileName);
                    // Existence is the success test, because saveToDownloads can return normally
                    // without writing when storage is not mounted or the file cannot be opened.
                    if (file.exists()) {
                        String path = downloadDir.getAbsolutePath();
                        Toast.makeText(AppState.helper.getContext(),  "附件已经保存至 " + path + " 文件夹", Toast.LENGTH_SHORT).show();
                        // 附件保存之后，试图启动文件处理软件处理文件
                        Intent backIntent = createOpenFileIntent(AppState.helper.getContext(), file);
                        // Any failure building or starting the viewer intent, such as no app
                        // handling the type, falls into the catch and shows attach_error.
                        startActivity(backIntent);
                    } else {
                        Toast.makeText(AppState.helper.getContext(),  "附件下载失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    toast = Toast.makeText(AppState.helper.getContext(), R.string.attach_error, Toast.LENGTH_SHORT);
                }
            }
            if (toast != null) toast.show();

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // 不带进度的进度条
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("正在加载 ，请等待...");
                progressDialog.setIndeterminate(false);
                // Back can cancel the dialog but touches outside cannot; dismissal is handled by
                // MainDismissListener.
                progressDialog.setCancelable(true);
                // 点击外部不可取消
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnDismissListener(new MainDismissListener(MainActivity.this));
                progressDialog.show();
            }
        }

        @Override
        public void onProgressUpdate(Void[] values) {
            // Pass-through; this task publishes no progress.
            super.onProgressUpdate(values);
        }

        @Override
        public void onCancelled() {
            // Pass-through; onPostExecute does not run after a cancel, so the dialog closes only
            // when the user dismisses it.
            super.onCancelled();
        }
    }

    /**
     * 打开一个文件的处理工具打开该文件
     */
    public Intent createOpenFileIntent(Context context, File file) {
        String type = "*/*";
        String filename = file.getName();
        // The extension is the text after the last dot, lowercased. Example: Report.PDF gives pdf;
        // a name with no dot has lastIndexOf -1, so the whole name is used.
        String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length()).toLowerCase();
        if (extension.equals("pdf")) {
            type = "application/pdf";
        } else if (extension.equals("m4a") || extension.equals("mp3") || extension.equals("mid") ||
                extension.equals("xmf") || extension.equals("ogg") || extension.equals("wav")) {
            type = "audio/*";
        } else if (extension.equals("3gp") || extension.equals("mp4")) {
            type = "video/*";
        } else if (extension.equals("jpg") || extension.equals("gif") || extension.equals("png") ||
                extension.equals("jpeg") || extension.equals("bmp")) {
            type = "image/*";
        } else if (extension.equals("apk")) {
            type = "application/vnd.android.package-archive";
        } else if (extension.equals("pptx") || extension.equals("ppt")) {
            type = "application/vnd.ms-powerpoint";
        } else if (extension.equals("docx") || extension.equals("doc")) {
            type = "application/vnd.ms-word";
        } else if (extension.equals("xlsx") || extension.equals("xls")) {
            type = "application/vnd.ms-excel";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK allows a start from a non-activity context, and the read grant lets the viewer
        // open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority must match the FileProvider declared for the app and the file must lie
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(context, "com.example.wlbsdt.fileprovider", file);
        intent.setDataAndType(contentUri, type);
        return intent;
    }

    /**
     * 响应下载任务的广播
     * */
    public class DownloaderTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 下载地址
            String url = intent.getStringExtra("url");
            // Only the url extra is used; the task then follows the same path as a WebView
            // download.
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.execute(url);
        }
    }

    /**
     * 保存文件流至应用外部存储的 Environment.DIRECTORY_DOWNLOADS 文件夹，读写出错时抛出 IOException
     */
    public void saveToDownloads(String fileName, InputStream inputStream) throws IOException {
        // When storage is not mounted nothing is written and no exception is thrown; only a log
        // line records it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileOutputStream fileOutputStream = null;
            try {
                ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
                // 应用专属的下载目录
                File downloadDir = contextWrapper.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // Files go to the app-specific external Downloads folder, and an existing file
                // with the same name is overwritten.
                File file = new File(downloadDir, fileName);
                fileOutputStream = new FileOutputStream(file);
                // Copies in 2048-byte chunks; read returns -1 at end of stream, and each write
                // uses the count actually read, so the last partial chunk adds no padding.
                byte[] bytes = new byte[2048];
                // 每次读取的字节数
                int count = -1;
                while ((count = inputStream.read(bytes)) != -1) {
                    fileOutputStream.write(bytes, 0, count);
                }
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                // FileNotFoundException, raised when the file cannot be opened, is caught before
                // the general IOException and only printed, so the caller still returns the name;
                // other I/O errors are rethrown.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (fileOutputStream != null) {
                    // Closing in finally releases the output file on every path.
                    fileOutputStream.close();
                }
            }
        } else {
            Log.i("tag", "NO SDCard.");
        }
    }

    @Override
    public void onDestroy() {
        // The four receivers registered in onCreate are released here; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        super.onDestroy();
        unregisterReceiver(privacyReceiver);
        unregisterReceiver(jsCallbackReceiver);
        unregisterReceiver(hiddenViewReceiver);
        unregisterReceiver(downloaderTaskReceiver);
        // Detaching both clients and disabling JavaScript stops further callbacks into this
        // destroyed activity; clearCache(true) also removes cached files on disk.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this activity as current again each time it returns to the front, then restarts
        // the shake listener that onPause removed.
        AppState.activity = this;
        AppState.pageType = "main";
        registerSensorListener();
    }

    @Override
    public void onPause() {
        // 停止监听传感器
        if (sensorManager != null) {
            // The guard skips this before consent, when sensorManager is still null.
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // 停止监听传感器
        if (sensorManager != null) {
            // Same guard as onPause, since sensorManager stays null until consent.
            sensorManager.unregisterListener(this);
        }
        super.onStop();
    }

    /**
     * 摇一摇：加速度超过阈值时打开配置的链接
     * */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        //values[0]:X轴，values[1]：Y轴，values[2]：Z轴
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // A reading above 19 m/s² on any single axis counts as a shake. Gravity alone gives
            // about 9.8 on one axis, so a phone at rest never triggers it, while a reading of 20.5
            // on X does.
            if ((Math.abs(values[0]) > 19 || Math.abs(values[1]) > 19 || Math.abs(values[2]) > 19)) {
                // 没有配置链接时不处理
                String yyyurl = AppState.helper.getString("yyyurl","");
                if (yyyurl.isEmpty()) {
                    return;
                }
                // 震动提示
                vibrator.vibrate(200);
                openOtherActivity(yyyurl, "");
            }
        }
    }

    /**
     * 精度
     * @param sensor
     * @param accuracy
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 注册方法
     */
    public final void registerSensorListener() {
        // 已经同意隐私协议时开启摇一摇功能
        if (privacyAccepted.equals("true")) {
            // sensorManager is non-null whenever consent is "true", because onCreate and
            // PrivacyReceiver both assign it on that path; this check keeps onResume from using it
            // earlier. SENSOR_DELAY_NORMAL sets the sampling rate.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
