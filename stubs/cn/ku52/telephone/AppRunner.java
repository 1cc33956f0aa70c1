/*
 * The start runner: the host's part, run by Robolectric (the Android host). It registers the
 * telephony stand-in as the one service for its action, starts MainActivity as the launcher does,
 * plays the web page by calling the KushuPhone bridge, and prints what the page and the service got.
 * Steps: -Dsteps="ring 13800000000; answerRingingCall; dialNumber 10086; rec true; getSerial"; each is
 * a bridge method, else a phone event of the stand-in (ring, hook, line, vts), with its arguments.
 */
package cn.ku52.telephone;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.IntentFilter;
import android.webkit.WebView;

import cn.bratanex.tele.TeleManager;

import com.bratanex.tele.TeleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    public TeleService service;
    public MainActivity activity;
    public WebView webView;
    public Object bridge;
    private int pageSeen, serviceSeen;

    /** One sandbox serves every test: TeleManager starts anew on this test's application. */
    public static void reset() {
        if (TeleManager.getInstance() != null) {
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(TeleManager.getInstance(), "timer"), "exit");
        }
        ReflectionHelpers.setStaticField(TeleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TeleManager.class, "hookSave", -1);
        PageShadow.calls.clear();
    }

    /** Registers the stand-in, starts MainActivity and lets it bind. */
    public void start() {
        reset();
        register();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        bridge = shadowOf(webView).getJavascriptInterface("KushuPhone");
        shadowOf(getMainLooper()).idle();
    }

    /** Registers the stand-in as the one service that answers its action, and as the binder bindService hands out. */
    public void register() {
        Application app = RuntimeEnvironment.getApplication();
        service = new TeleService(app);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(TeleService.COMPONENT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(TeleService.COMPONENT, new IntentFilter(TeleService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(TeleService.COMPONENT, service);
    }

    /** Lets the main looper run until the delayed key settings (about 3 s) have reached the service. */
    public void awaitKeySettings() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!service.requests.toString().contains("RECENT_APPS") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * The service's requests from index from on, less MainActivity's delayed key settings: an earlier
     * test's activity sends them about 3 s after its start, into whichever service is bound by then.
     */
    public String requestsFrom(int from) {
        List<String> requests = new ArrayList<>(service.requests.subList(from, service.requests.size()));
        requests.removeIf(request -> request.contains("\"enable\":false") || request.contains("\"keycode\":138"));
        return requests.toString();
    }

    /** Runs one step on the bridge, else on the stand-in, idles the main looper and returns the answer. */
    public Object step(String step) throws Exception {
        String[] words = step.trim().split("\\s+");
        for (Object target : new Object[]{bridge, service}) {
            for (Method method : target.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (!method.getName().equals(words[0]) || types.length != words.length - 1) continue;
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String word = words[i + 1];
                    args[i] = types[i] == boolean.class ? Boolean.valueOf(word) : types[i] == int.class ? Integer.valueOf(word) : word;
                }
                method.setAccessible(true);
                Object result = method.invoke(target, args);
                shadowOf(getMainLooper()).idle();
                return result;
            }
        }
        throw new IllegalArgumentException("no such step: " + step);
    }

    private void printNew() {
        for (; pageSeen < PageShadow.calls.size(); pageSeen++) System.out.println("  page got    " + PageShadow.calls.get(pageSeen));
        for (; serviceSeen < service.requests.size(); serviceSeen++) System.out.println("  service got " + service.requests.get(serviceSeen));
    }

    @Test
    public void run() throws Exception {
        new File("/sdcard").mkdirs();      // the device's storage, where getSerial keeps its id
        start();
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JavaScript bridge: KushuPhone -> " + bridge.getClass().getName());
        awaitKeySettings();
        printNew();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("> " + step.trim() + " returned " + step(step));
            printNew();
        }
    }
}
