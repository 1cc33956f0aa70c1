/*
 * Shows a web page that drives a phone service and bridges it to native telephony. onCreate
 * registers a TeleManager listener, builds the WebView with the KushuPhone bridge, changes system
 * key settings after a delay, and binds to an external ITeleService found by intent action.
 * Listener callbacks pass connection, call and hook state to script functions on the page. The
 * bridge's rec and dial go to the bound service and do nothing until binding completes. When the
 * link reports connected, the call UI settings are applied.
 */
package cn.ku52.telephone;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.bratanex.tele.Tele;
import cn.bratanex.tele.TeleManager;
import cn.bratanex.tele.TeleSettings;
import cn.bratanex.tele.TeleStateListener;

import com.bratanex.tele.ITeleService;

import java.util.List;

public class MainActivity extends Activity {
    private final static String TAG = "KS.MainActivity";

    private static final int CALL_REQ = 101;
    private static final int EXTSTORAGE_REQ = 102;
    /**
     * Requested together under request code 100 whenever CALL_PHONE is missing; the result
     * callback only calls super.
     */
    private static String[] PERMISSIONS_REQUEST = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed on both press and release, so it never leaves the page; all
        // other keys are handled normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    WebView webView;

    @Override
    protected void onDestroy() {
        // Unbinds only after onServiceConnected has set teleService.
        if (teleService != null) unbindService(tele);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //检查权限（NEED_PERMISSION）是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUEST, 100);
        }

        // init must run before getInstance here and before the bridge's static methods use
        // TeleManager.
        TeleManager.init(this);
        TeleManager.getInstance().listen(new MyTeleStateListener());
        // init may finish the activity, but onCreate still goes on to start the key thread and
        // load the service.
        init();

        // Waits 3 s on a worker thread, then applies the system key settings with the fixed
        // arguments shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "禁用Home");
                TeleSettings.enableSystemKey(0, false);
                TeleSettings.redefineSystemKey(0, 138);
                TeleSettings.enableSystemKey(1, false);
            }
        }).start();

        loadTeleService();
    }

    private void customizeSettings() {
        // Runs on every connected=true callback.
        TeleSettings.setMyCallUi(0, Tele.DISABLED);
        TeleSettings.setMyHookupUi("cn.ku52.telephone.MainActivity");
    }

    private void clearCustomizeSettings() {
        TeleSettings.setMyCallUi(1, null);
        TeleSettings.setMyHookupUi(null);
    }

    /**
     * teleService is set when binding completes and cleared if the service disconnects; rec and
     * dial check it before each call.
     */
    private ServiceConnection tele = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            teleService = ITeleService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            teleService = null;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Home address, built in init and compared in shouldOverrideUrlLoading.
     */
    private String url = "";

    /**
     * web初始化
     */
    protected void init() {
        // A second instance finishes without building the page, leaving webView null; the listener
        // callbacks check for that.
        if (!isTaskRoot()) {
            super.finish();
            return;
        }

        // The appended Math.random() value lies in [0,1), so each launch requests a different URL
        // such as ...&v=0.42.
        url = "https://www.phone-app.example/v2/phone/index.html?appVersion=android" + Util.getAppVersionName(getApplicationContext()) + "&v=" + Math.random();

        setContentView(R.layout.activity_main);
        webView = this.findViewById(R.id.webView);

        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode exists only from Lollipop on.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        // The page database lives in the app-private "cache" directory.
        settings.setDatabasePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        webView.requestFocus();
        H5Interface hi = new H5Interface(this, webView);
        hi.url = url;
        // Any page loaded into this WebView can call the bridge as window.KushuPhone, which is why
        // navigations are filtered below.
        webView.addJavascriptInterface(hi, "KushuPhone");
        webView.setLongClickable(true); // 可选操作
        // Consuming long presses suppresses the context menu and text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {   // 可选操作   禁止长按
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            settings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 只在本WebView中打开本站页面，其它页面不能拿到KushuPhone接口
                Uri link = Uri.parse(url), home = Uri.parse(MainActivity.this.url);
                // Example: a link on the same https host loads here, while the same host over
                // http, or another host, is ignored. Returning true keeps WebView from handling
                // any navigation itself.
                if (home.getScheme().equals(link.getScheme()) && home.getHost().equals(link.getHost()))
                    webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load rather than proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                //加载出错时显示本地错误页
                view.loadUrl("file:///android_asset/web/error.html");
            }
        });

        class MyWebChromeClient extends WebChromeClient {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("webView", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                // Returning true marks the message handled after logging it with its line and
                // source.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts become a short toast and are confirmed at once, so script does not wait
                // on a dialog.
                Toast.makeText(MainActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }
        }
        webView.setWebChromeClient(new MyWebChromeClient());

        webView.loadUrl(url);
    }

    ITeleService teleService;

    public class MyTeleStateListener extends TeleStateListener {
        @Override
        public void onConnectStateChange(final boolean connected) {
            if (webView != null) {
                // Example: connected true runs onConnectStateChange(true) on the page; the result
                // callback ignores the return value.
                String js = "javascript:onConnectStateChange(" + connected + ")";
                ValueCallback<String> cb = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                };
                webView.evaluateJavascript(js, cb);
            }

            if (connected) {
                Log.e(TAG, "onConnectStateChange: " + connected);
                customizeSettings();
            }
        }

        @Override
        public void onCallStateChange(int state, String phoneNumber, int subId) {
            super.onCallStateChange(state, phoneNumber, subId);
            Log.e(TAG, "onCallStateChange: " + state + ", " + phoneNumber + ", " + subId);
            if (webView != null) {
                // 号码放入JS字符串前先转义
                String number = phoneNumber == null ? null : phoneNumber.replace("\\", "\\\\").replace("'", "\\'");
                // The state is passed to script as a quoted string, not a number.
                final String jsFunc = "javascript:onCallStateChange('" + state + "','" + number + "')";
                ValueCallback<String> cb = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                };
                webView.evaluateJavascript(jsFunc, cb);
            }
        }

        @Override
        public void onCallHistorySaved(long date, String record) {
            Log.e(TAG, "onCallHistorySaved: " + date + ", " + record);
        }

        @Override
        public void onCarrierNetworkChange(String carrierName, final boolean isOnline) {
            Log.e(TAG, "onCarrierNetworkChange: " + carrierName + ", " + (isOnline ? "ONLINE" : "OFFLINE"));
        }

        @Override
        public void onHookStateChange(boolean offHook, final boolean voltON) {
            Log.e(TAG, "onHookStateChange: " + offHook + ", " + voltON);
            if (webView != null) {
                // Both flags are passed as bare JS booleans.
                String js = "javascript:onHookStateChange(" + offHook + "," + voltON + ")";
                ValueCallback<String> cb = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                };
                webView.evaluateJavascript(js, cb);
            }
        }

        @Override
        public void onDtmfKeyReceive(String key) {
            Log.e(TAG, "onDtmfKeyReceive: " + key);
        }

        @Override
        public void onCallTimerTicks(int callstate, int ticks) {
            Log.e(TAG, "onCallTimerTicks: state=" + callstate + ", ticks=" + ticks + "ms");
        }
    }

    /**
     * 设置是否录音
     *
     * @param rec true：开始录音，false：停止录音
     */
    public void rec(boolean rec) {
        // Sends "rec_on" or "rec_off" through handlePinMmi; nothing happens before the service is
        // bound.
        if (teleService == null) {
            Log.e(TAG, "teleService is null");
            return;
        }

        try {
            teleService.handlePinMmi(rec ? "rec_on" : "rec_off");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拨打电话
     * @param phone 电话号码
     */
    public void dial(String phone){
        if (teleService == null) {
            Log.e(TAG, "teleService is null");
            return;
        }

        try {
            // The number gets a "VTS" prefix, so 123 is sent as VTS123.
            teleService.dial("VTS" + phone);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载电话服务
     */
    private void loadTeleService() {
        // Does nothing once bound. The service is started first and bound only if startService
        // found a component; any exception is logged and teleService stays null.
        if (teleService != null) return;
        try {
            Intent implicitIntent = new Intent();
            implicitIntent.setAction("com.bratanex.tele.TeleService");

            // 创建intent
            implicitIntent = new Intent(getExplicitIntent(MainActivity.this, implicitIntent));
            if (startService(implicitIntent) != null) { // 启动后台service
                bindService(implicitIntent, tele, Context.BIND_AUTO_CREATE); // 绑定service
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Returns null unless exactly one service matches the intent; otherwise it copies the intent
     * and pins it to that service's package and class. Android 5 and later require an explicit
     * intent to start or bind a service.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        // 根据应用程序的包管理器获得所有的能够匹配Intent的服务信息
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);

        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        // 通过服务信息创建一个ComponentName对象
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // 创建Intent并设置ComponentName
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }
}
