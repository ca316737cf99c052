// Stand-in for Capacitor's Android runtime, which can't be built here (see README.md).
package com.getcapacitor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's bridge. The page sends one JSON message per call to
 * window.CapacitorBridge.postMessage: {"plugin", "method", "options", "callbackId"}. The call runs
 * on the main thread; its result comes back as window.Capacitor.fromNative({callbackId, data}) or
 * ({callbackId, error}), and plugin events as window.Capacitor.triggerPluginEvent(plugin, event,
 * data).
 */
public class Bridge {
    private static final String TAG = "Bridge";
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Activity activity;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposed to the page as CapacitorBridge; Capacitor's own runtime names its interface
        // androidBridge and uses another message format.
        webView.addJavascriptInterface(this, "CapacitorBridge");
    }

    public WebView getWebView() {
        return webView;
    }

    Activity getActivity() {
        return activity;
    }

    /** Dispatches a window event in the page; data is a JSON text, handed on as the event's detail. */
    public void triggerWindowJSEvent(String eventName, String data) {
        evaluate("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ", {detail: " + data + "}));");
    }

    void registerPlugin(Class<? extends Plugin> pluginClass) {
        String name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugin.name = name;
            plugins.put(name, plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make plugin " + name, e);
        }
    }

    /** The page's one entry; the call itself runs on the main thread. */
    @JavascriptInterface
    public void postMessage(String message) {
        // Every call runs on the main thread here; Capacitor runs plugin methods on its own
        // background handler thread, so view work that would need posting to the UI thread under
        // Capacitor runs directly here.
        mainHandler.post(() -> call(message));
    }

    private void call(String message) {
        PluginCall call;
        String pluginName;
        String methodName;
        try {
            JSONObject json = new JSONObject(message);
            pluginName = json.getString("plugin");
            methodName = json.getString("method");
            JSONObject options = json.optJSONObject("options");
            call = new PluginCall(this, json.getString("callbackId"), new JSObject(options == null ? "{}" : options.toString()));
        } catch (JSONException e) {
            Log.e(TAG, "Not a plugin call: " + message, e);
            return;
        }
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : findPluginMethod(plugin, methodName);
        if (method == null) {
            call.reject(pluginName + "." + methodName + " is not implemented");
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }

    private static Method findPluginMethod(Plugin plugin, String methodName) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                return method;
            }
        }
        return null;
    }

    void sendResult(String callbackId, String kind, JSObject data) {
        JSObject result = new JSObject().put("callbackId", callbackId).put(kind, data);
        evaluate("window.Capacitor.fromNative(" + result + ");");
    }

    void sendEvent(String pluginName, String eventName, JSObject data) {
        evaluate("window.Capacitor.triggerPluginEvent(" + JSONObject.quote(pluginName) + ", "
                + JSONObject.quote(eventName) + ", " + data + ");");
    }

    private void evaluate(String script) {
        webView.evaluateJavascript(script, null);
    }
}
