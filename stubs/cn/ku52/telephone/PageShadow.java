/*
 * The web page's part for the runner and tests: a WebView shadow that keeps every javascript: call
 * the page gets, where Robolectric's own keeps only the last.
 */
package cn.ku52.telephone;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        calls.add(script);
        super.evaluateJavascript(script, callback);
    }
}
