// Stand-in for Capacitor's Android runtime, which can't be built here (see README.md).
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Capacitor's host activity (a plain Activity, since AppCompat can't be had here):
 * it shows the web view and makes the bridge that joins the page to the plugins registered before
 * onCreate; a plugin registered later is not loaded.
 */
public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No page is loaded into it here; Capacitor loads the app's bundled web assets.
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        for (Class<? extends Plugin> plugin : initialPlugins) {
            bridge.registerPlugin(plugin);
        }
    }

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : bridge.plugins.values()) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }
}
