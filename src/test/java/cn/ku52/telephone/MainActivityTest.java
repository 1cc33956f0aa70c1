/*
 * Tests MainActivity and its web page bridge on Robolectric, with AppRunner starting the app
 * before each test. The tests cover the loaded URL, the requested permissions and service
 * bindings, and the settings sent when the service connects. They also cover phone events turned
 * into javascript: calls on the page, bridge methods that control calls and recording, the kept
 * device serial, the WebView clients and the back key. PageShadow collects every script the page
 * receives, so whole sequences can be compared.
 */
package cn.ku52.telephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import cn.bratanex.tele.NullActivity;
import cn.bratanex.tele.Tele;
import cn.bratanex.tele.TeleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppRunner app = new AppRunner();

    @Before
    public void start() {
        app.start();
    }

    /**
     * Joins every message logged under the tag into one string, so a test can look for a fragment
     * anywhere in it.
     */
    private String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).reduce("", String::concat);
    }

    @Test
    public void startLoadsTheWebUiWithItsBridgeAndBindsTheService() {
        // The page URL carries the version name, 1.0 in this build, after an android prefix and
        // before a v parameter.
        assertTrue(shadowOf(app.webView).getLastLoadedUrl().contains("appVersion=android1.0&v="));
        assertTrue(app.bridge instanceof H5Interface);
        PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(2, shadowOf(app.activity.getApplication()).getBoundServiceConnections().size());
        assertEquals(Tele.STATUS_IDLE, TeleManager.getInstance().getTeleState());
    }

    @Test
    public void onConnectThePageIsToldAndTheCallUiAndKeysAreSet() throws Exception {
        // The page hears of the connection first, so later tests find phone events from index 1
        // on.
        assertEquals("[javascript:onConnectStateChange(true)]", PageShadow.calls.toString());
        String requests = app.service.requests.toString();
        // On connect, the activity sets NullActivity as the call screen and itself as the hook-up
        // screen.
        assertTrue(requests.contains("\"action\":\"callui\",\"auth\":\"PKG_AUTH_PLACEHOLDER\",\"hookCtrl\":0,\"activity\":\"cn.bratanex.tele.NullActivity\""));
        assertTrue(requests.contains("\"action\":\"hookui\",\"auth\":\"PKG_AUTH_PLACEHOLDER\",\"activity\":\"cn.ku52.telephone.MainActivity\""));
        // The system key settings follow about 3 s later, so the test waits for them.
        app.awaitKeySettings();
        requests = app.service.requests.toString();
        // The home key is disabled and remapped to keycode 138, and the recent-apps key is
        // disabled.
        assertTrue(requests.contains("\"key\":\"HOME_KEY\",\"enable\":false"));
        assertTrue(requests.contains("\"key\":\"HOME_DEF\",\"keycode\":138"));
        assertTrue(requests.contains("\"key\":\"RECENT_APPS\",\"enable\":false"));
    }

    @Test
    public void phoneEventsReachThePageWithTheNumberEscaped() throws Exception {
        // A number with a quote and a backslash checks escaping: the page gets 1\'2\\3 inside
        // single quotes.
        app.step("ring 1'2\\3");
        app.step("hook true true");
        app.step("hook true true");      // a repeat is dropped
        app.step("answerRingingCall");
        app.step("vts 5");
        app.step("line pstn true up");
        Thread.sleep(1500);               // the call timer ticks while the line is busy
        app.step("endCall");
        // Only call and hook states reach the page; the key, the line change, the timer ticks and
        // the saved record are only logged, as the checks below show.
        assertEquals("[javascript:onConnectStateChange(true), javascript:onCallStateChange('1','1\\'2\\\\3'), "
                + "javascript:onHookStateChange(true,true), javascript:onCallStateChange('2','1\\'2\\\\3'), "
                + "javascript:onCallStateChange('0','1\\'2\\\\3')]", PageShadow.calls.toString());
        String logged = logs("KS.MainActivity");
        assertTrue(logged.contains("onDtmfKeyReceive: 5"));
        assertTrue(logged.contains("onCarrierNetworkChange: pstn, ONLINE"));
        assertTrue(logged.contains("onCallTimerTicks: state=2"));
        assertTrue(logged.contains("onCallHistorySaved: "));
    }

    @Test
    public void theBridgeControlsCalls() throws Exception {
        app.step("dialNumber 10086");
        // Dialling from the page reports 3 and then 2 at once, after the connect call at index 0.
        assertEquals("javascript:onCallStateChange('3','10086')", PageShadow.calls.get(1));
        assertEquals("javascript:onCallStateChange('2','10086')", PageShadow.calls.get(2));
        app.step("endCall");
        app.step("ring 13800000000");
        app.step("answerRingingCall");
        assertTrue(app.requestsFrom(0).contains("call pstn:10086, endCall, answerRingingCall"));
        assertEquals(3, app.service.getCallState());
    }

    @Test
    public void theBridgeRecordsAndSendsKeysThroughTheActivitysConnection() throws Exception {
        app.step("rec true");
        app.step("rec false");
        app.step("dial 5");
        // The bridge's key press reaches the service as dial VTS5, unlike TeleManager.teleSendKey,
        // which sends call VTS plus the digit.
        assertTrue(app.requestsFrom(0).contains("handlePinMmi rec_on, handlePinMmi rec_off, dial VTS5"));
    }

    @Test
    public void theBridgeTellsUrlVersionAndAKeptSerial() throws Exception {
        assertEquals(shadowOf(app.webView).getLastLoadedUrl(), app.step("getUrl"));
        assertEquals("1.0", app.step("version"));
        // Deleting the kept file forces a new serial, which is 32 characters long and is written
        // to that file; a second bridge then reads the same value back.
        File kept = new File("/sdcard/.KS_DEVICE_ID");
        kept.getParentFile().mkdirs();
        kept.delete();
        String serial = (String) app.step("getSerial");
        assertEquals(32, serial.length());
        assertEquals(serial, new String(Files.readAllBytes(kept.toPath())));
        assertEquals(serial, new H5Interface(app.activity, app.webView).getSerial());
    }

    @Test
    public void theWebViewShowsErrorsLinksAlertsAndConsole() throws Exception {
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        // A load error switches the view to the bundled error page, and opening the asset checks
        // that the page is packaged.
        client.onReceivedError(app.webView, -2, "offline", "https://www.phone-app.example/");
        assertEquals("file:///android_asset/web/error.html", shadowOf(app.webView).getLastLoadedUrl());
        app.activity.getAssets().open("web/error.html").close();
        final boolean[] cancelled = {false};
        // The client cancels on this SSL error, so the page is not loaded.
        client.onReceivedSslError(app.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        // A link to the app's own site over HTTPS is loaded in the same view, and the default
        // handling is stopped.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "https://www.phone-app.example/next"));
        assertEquals("https://www.phone-app.example/next", shadowOf(app.webView).getLastLoadedUrl());
        // another site, or the app's own over plain HTTP, doesn't get the page and its bridge
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "https://other.example/"));
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "http://www.phone-app.example/next"));
        // The last loaded URL is unchanged, so neither of the two links above was loaded.
        assertEquals("https://www.phone-app.example/next", shadowOf(app.webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, app.webView.getSettings().getMixedContentMode());
        final boolean[] confirmed = {false};
        // The alert's message is shown as a toast and the result is confirmed.
        shadowOf(app.webView).getWebChromeClient().onJsAlert(app.webView, "u", "hello", new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = result.getResult();
            }
        }));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed[0]);    // the page's script goes on
        // Console messages are logged under the webView tag with the source line and file.
        shadowOf(app.webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("logged", "page.js", 7, ConsoleMessage.MessageLevel.LOG));
        assertTrue(logs("webView").contains("logged -- From line 7 of page.js"));
    }

    @Test
    public void theBackKeyIsSwallowed() {
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void theNullCallScreenFinishesAtOnce() {
        // NullActivity is already finishing right after create, so it shows no call screen.
        assertTrue(Robolectric.buildActivity(NullActivity.class).create().get().isFinishing());
    }
}
