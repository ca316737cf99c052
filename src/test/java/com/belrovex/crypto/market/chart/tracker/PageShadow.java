/*
 * Robolectric shadow for WebView that records each script given to evaluateJavascript before
 * passing it on. Tests use the list to read what the native side sent to the page.
 */
package com.belrovex.crypto.market.chart.tracker;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that the web view is given, in order: what the page receives. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * Never cleared; callers keep track of how far they have read.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
