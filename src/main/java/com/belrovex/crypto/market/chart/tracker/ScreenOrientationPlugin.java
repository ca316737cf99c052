/*
 * Lets the web page control the requested orientation and system-bar visibility through Capacitor
 * calls. Each method that changes the window moves to the UI thread with runOnUiThread and
 * resolves the call inside that runnable, so the JavaScript promise settles after the flags are
 * applied. Portrait, the "any" case, unlock and forceShowSystemUI share one visible-bar recipe:
 * clear FLAG_FULLSCREEN and set LAYOUT_STABLE alone. Landscape applies the immersive set that
 * MainActivity.onStart uses. splashScreenDismissed and forceShowSystemUI also emit a
 * systemUIVisible listener event that carries the same object they resolve with.
 */
package com.belrovex.crypto.market.chart.tracker;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin to manage screen orientation and system UI visibility.
 * Locks the screen to portrait or landscape and handles immersive mode.
 */
@CapacitorPlugin(name = "ScreenOrientation")
public class ScreenOrientationPlugin extends Plugin {
    private static final String TAG = "ScreenOrientation";

    /**
     * Clears the fullscreen flag and replaces the system-UI flags with LAYOUT_STABLE, dropping
     * IMMERSIVE_STICKY. MainActivity's insets listener therefore pads the WebView in portrait on
     * its next pass.
     */
    @PluginMethod
    public void splashScreenDismissed(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                Window window = getActivity().getWindow();
                // Clear fullscreen flags
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Show system UI elements with smooth transition
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                
                // Notify JS that UI is now visible
                JSObject result = new JSObject();
                result.put("transition", "completed");
                // This is a plugin listener event received through this plugin's addListener,
                // separate from the window-level systemUIVisible event MainActivity can dispatch.
                notifyListeners("systemUIVisible", result);
                
                call.resolve(result);
            } catch (Exception e) {
            }
        });
    }

    /**
     * Lock the screen orientation to the given orientation (portrait or landscape).
     * Hides system UI for landscape, shows for portrait.
     */
    @PluginMethod
    public void lock(PluginCall call) {
        // A missing orientation defaults to "any", and matching ignores case. For example,
        // "LANDSCAPE" selects landscape, while "upside" falls to the default branch and unlocks.
        String orientation = call.getString("orientation", "any");

        getActivity().runOnUiThread(() -> {
            try {
                Window window = getActivity().getWindow();
                if (window == null) {
                    return;
                }

                View decorView = window.getDecorView();
                int activityOrientation;

                switch (orientation.toLowerCase()) {
                    case "portrait":
                        // SENSOR_PORTRAIT allows both portrait directions, unlike the fixed
                        // PORTRAIT set in onCreate and unlock.
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                        // Show system UI for portrait mode
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        break;
                    case "landscape":
                        // SENSOR_LANDSCAPE allows either landscape side, following the sensor.
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        // Hide system UI for landscape mode
                        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                        );
                        break;
                    default:
                        // For "any", clear setting and use default
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        break;
                }

                // The rotation itself follows asynchronously, so the call resolves before the
                // screen has turned.
                getActivity().setRequestedOrientation(activityOrientation);
                call.resolve();
            } catch (Exception e) {
            }
        });
    }

    /**
     * Return to portrait orientation and restore system UI.
     */
    @PluginMethod
    public void unlock(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                Window window = getActivity().getWindow();
                if (window == null) {
                    call.reject("Activity window is null, cannot change UI flags.");
                    return;
                }

                // Clear fullscreen flags and show system UI
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                View decorView = window.getDecorView();
                // Uses the fixed PORTRAIT rather than SENSOR_PORTRAIT, so upside-down portrait is
                // not allowed after unlock.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                call.resolve();
            } catch (Exception e) {
            }
        });
    }

    /**
     * Force show system UI
     */
    @PluginMethod
    public void forceShowSystemUI(PluginCall call) {
        // Uses the same visible-bar recipe as portrait in lock but leaves orientation unchanged,
        // so the bars show even in landscape.
        getActivity().runOnUiThread(() -> {
            try {
                Window window = getActivity().getWindow();
                if (window == null) {
                    return;
                }

                // Clear fullscreen flags
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                
                // Show system UI
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                
                // Notify that system UI is now visible
                JSObject result = new JSObject();
                result.put("visible", true);
                notifyListeners("systemUIVisible", result);
                
                call.resolve(result);
            } catch (Exception e) {
            }
        });
    }

    /**
     * Get the current screen orientation
     */
    @PluginMethod
    public void getCurrentOrientation(PluginCall call) {
        // Runs on the calling thread because it only reads configuration. Any value other than
        // LANDSCAPE, including UNDEFINED, is reported as "portrait".
        try {
            Configuration config = getActivity().getResources().getConfiguration();
            String orientation = (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
                ? "landscape" : "portrait";
            
            JSObject result = new JSObject();
            result.put("type", orientation);
            call.resolve(result);
        } catch (Exception e) {
        }
    }
}
