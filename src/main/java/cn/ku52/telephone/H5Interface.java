/*
 * Exposes phone actions to script in the WebView, which MainActivity registers under the name
 * KushuPhone. The instance methods forward recording and dialing to MainActivity, return the page
 * url or app version, or supply a persistent device id. The static methods call TeleManager
 * directly or end the process.
 */
package cn.ku52.telephone;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.bratanex.tele.TeleManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/**
 * 用于H5与Android交互类
 *
 */
class H5Interface {

    private MainActivity mActivity;
    private WebView mWebView;
    public H5Interface(MainActivity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    /**
     * Set by MainActivity before the interface is registered.
     */
    public String url;

    @JavascriptInterface
    public void rec(boolean rec){
        mActivity.rec(rec);
    }

    @JavascriptInterface
    public void dial(String phone){
        mActivity.dial(phone);
    }

    /**
     * 获取当前url
     * @return  url
     */
    @JavascriptInterface
    public String getUrl() {
        return url;
    }

    @JavascriptInterface
    public String version() {
        return Util.getAppVersionName(mActivity);
    }


    @JavascriptInterface
    public static void exit() {
        System.exit(0);
    }


    @JavascriptInterface
    public static void dialNumber(String tel) {
        // The number gets a "pstn:" prefix before being passed to TeleManager.
        TeleManager.getInstance().dialNumber("pstn:" + tel);
    }

    @JavascriptInterface
    public static void answerRingingCall() {
        TeleManager.getInstance().answerRingingCall();
    }

    @JavascriptInterface
    public static void endCall() {
        TeleManager.getInstance().endCall();
    }

    /**
     * Cached id; an empty or null value makes the next call read the file again.
     */
    private String deviceId = "";

    @JavascriptInterface
    public String getSerial() {
        if (deviceId != null && deviceId.length() > 0) return deviceId;

        try {
            // On the first call the file is created holding a 32-character UUID without dashes;
            // later launches read its first line, so the id stays the same across runs.
            File file = new File("/sdcard/.KS_DEVICE_ID");
            if (!file.exists()) {
                file.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(file);
                deviceId = UUID.randomUUID().toString().replace("-", "");
                outputStream.write(deviceId.getBytes());
                outputStream.close();
            } else {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                deviceId = reader.readLine();
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return deviceId;
    }
}
