/*
 * Starts MainActivity through a Robolectric controller and plays the page's side of the Capacitor
 * bridge. post hands JSON to the web view's CapacitorBridge JavaScript interface. call wraps a
 * plugin method in a message with a fresh callback id, idles a second, then finds the answer among
 * the scripts PageShadow recorded. Needs PageShadow configured as the WebView shadow, since
 * scripts and post cast the extracted shadow to it.
 */
package com.belrovex.crypto.market.chart.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** MainActivity as the host starts it, and the page's side of the bridge. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    /**
     * Counter for callback ids c1, c2 and so on; it belongs to each Page, so ids restart in a new
     * Page.
     */
    private int callbackId;

    Page() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Assumes the web view is the content view's first child.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle(1);
    }

    /** Lets the main looper run the given seconds of its time. */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    List<String> scripts() {
        return ((PageShadow) Shadow.extract(webView)).scripts;
    }

    /** Hands a message to the bridge's JavaScript entry, as the page does. */
    void post(String message) throws Exception {
        Object entry = ((PageShadow) Shadow.extract(webView)).getJavascriptInterface("CapacitorBridge");
        Method postMessage = entry.getClass().getMethod("postMessage", String.class);
        postMessage.invoke(entry, message);
    }

    /**
     * Calls a plugin method, lets the looper run a second, and returns the first answer for this
     * call: {callbackId, data} or {callbackId, error}.
     */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = "c" + (++callbackId);
        post(new JSONObject().put("plugin", plugin).put("method", method)
                .put("options", new JSONObject(options)).put("callbackId", id).toString());
        idle(1);
        String prefix = "window.Capacitor.fromNative({\"callbackId\":\"" + id + "\"";
        // Takes the first script for this id, so a later answer for the same id is ignored.
        // orElseThrow fails the call when no answer came within the second.
        String answer = scripts().stream().filter(s -> s.startsWith(prefix)).findFirst().orElseThrow();
        // Example: for window.Capacitor.fromNative({...}); the cut from the first '(' to the last
        // ')' gives ({...}, and dropping its first character leaves the JSON object.
        return new JSONObject(answer.substring(answer.indexOf('('), answer.lastIndexOf(')')).substring(1));
    }

    /** The data of a resolved call, as JSON text. */
    String resolve(String plugin, String method, String options) throws Exception {
        // getJSONObject throws for an error answer, so resolve fails when a call is rejected.
        return call(plugin, method, options).getJSONObject("data").toString();
    }
}
