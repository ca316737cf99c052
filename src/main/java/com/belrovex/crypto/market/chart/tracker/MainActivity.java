/*
 * Hosts the Capacitor bridge, registering four plugins before the bridge is built and starting
 * locked to portrait. Each onStart puts the window into immersive fullscreen, starts a UMP consent
 * refresh, requests boot and notification permissions, and installs an insets listener that pads
 * the WebView and reports bar heights to the page as a systemInsets event. The consent callbacks
 * chain from initialize_ump_sdk to load_consent_form to show_form_if_needed, and loop back to
 * loading while the status stays REQUIRED. All of them share consent_information and consent_form.
 * currentOrientation is shared by onStart, onResume, onConfigurationChanged and the insets
 * listener. onConfigurationChanged updates it and re-requests insets, so the padding follows
 * rotation.
 */
package com.belrovex.crypto.market.chart.tracker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appodeal.ads.Appodeal;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class MainActivity extends BridgeActivity {

    public static final int REQUEST_PERMISSION_CODE = 1;
    /**
     * Request code sent with the boot-completed permission request. The notification request uses
     * 101, so the two results can be told apart.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECEIVE_BOOT_COMPLETED = 2;
    private static final String TAG = "MainActivity";
    /**
     * Assigned by both UMP initializers and read in every consent callback, so those callbacks
     * depend on an initializer having run first.
     */
    private ConsentInformation consent_information;
    /**
     * Holds the most recently loaded form; show_form_if_needed shows whatever is stored here, so
     * it must run only after a successful load.
     */
    private ConsentForm consent_form;
    /**
     * Starts UNDEFINED and is set in onStart and onConfigurationChanged. onResume and the insets
     * listener read it to decide whether the system bars and padding apply.
     */
    private int currentOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Gates the bar restore in onResume, which is skipped while this remains true; it starts as
     * true.
     */
    private boolean isInSplashScreen = true;

    /**
     * Plugins must be registered before super.onCreate, which builds the bridge with them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins
        registerPlugin(EchoPlugin.class);
        registerPlugin(AppodealPlugin.class);
        registerPlugin(ConsentPlugin.class);
        registerPlugin(ScreenOrientationPlugin.class);
        super.onCreate(savedInstanceState);
        // Starts locked to portrait; the ScreenOrientation plugin can change this later.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Runs on every start, not once per creation, so flags, the consent check and permission
     * requests repeat whenever the activity becomes visible again.
     */
    @Override
    public void onStart() {
        // FLAG_FULLSCREEN hides the status bar at the window level, and the system-UI flags below
        // hide both bars at the view level.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        View decorView = getWindow().getDecorView();
        // IMMERSIVE_STICKY lets a swipe reveal the bars briefly, after which they hide again
        // without these flags being cleared.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // The same flags are set again 100 ms later from the view's message queue, so the last
        // visibility change comes after the rest of onStart has run.
        decorView.postDelayed(
            () -> {
                    decorView.setSystemUiVisibility(uiOptions);
                },
            100
        );
        // A static, process-wide setting that makes WebView render the whole document rather than
        // only the visible region.
        WebView.enableSlowWholeDocumentDraw();
        super.onStart();
        // The consent refresh starts on every start, and its callbacks arrive later, so the form
        // can appear after onStart has returned.
        initialize_ump_sdk();
        try {
            // Silences the ad SDK's logging; any exception is swallowed so start-up continues.
            Appodeal.setLogLevel(com.appodeal.ads.utils.Log.LogLevel.none);
        } catch(Exception e) {
            // Prevent logging errors
        }
        System.out.println("In loving memory of Jordan Ellery, Dana and Sam Whitlock, Pat and Lee Ordway, Robin Castell, and Pip. I wouldn't be who I am today without any of you. Thank you all for the time you shared with me. I love and miss you all so very much.");
        try {
            // Turns off remote inspection of WebView contents for the whole process.
            WebView.setWebContentsDebuggingEnabled(false);
        } catch (Exception e) {
            // Prevent logging errors
        }
        try {
            WebView.setWebContentsDebuggingEnabled(false);
        } catch (Exception e) {
            // Prevent logging errors
        }

        // Each permission is requested only while it is not granted. Because onStart runs on every
        // return to the foreground, an ungranted request is retried each time.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_BOOT_COMPLETED)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.RECEIVE_BOOT_COMPLETED},
                    MY_PERMISSIONS_REQUEST_RECEIVE_BOOT_COMPLETED);
        }
        
        // Uses request code 101, unlike the boot-completed request's 2, so a permission result can
        // be matched to its request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    101);
        }
        // Hides the WebView's scroll bars; the page can still scroll.
        this.bridge.getWebView().setVerticalScrollBarEnabled(false);
        this.bridge.getWebView().setHorizontalScrollBarEnabled(false);

        // The orientation read next may still be the old one until the portrait lock set in
        // onCreate applies; onConfigurationChanged then updates it.
        currentOrientation = getResources().getConfiguration().orientation;
        // Only the second call's mode persists, so the WebView ends with overscroll effects
        // disabled.
        bridge.getWebView().setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        bridge.getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Sets the small icon that the local-notifications plugin uses by default.
        LocalNotificationManager.setDefaultSmallIcon(R.drawable.ic_stat_belrovex_notification_small_icon);
        // Called on every start, but a view holds a single insets listener, so each call replaces
        // the previous listener rather than adding another.
        setupWindowInsets();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ensure UI visibility is properly restored
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT && !isInSplashScreen) {
            showSystemUI();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * From API 30 this installs a listener on the content view that sets the WebView padding from
     * the current insets and forwards them to JavaScript. On older versions no listener is
     * installed and the padding is left as it is.
     */
    private void setupWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View content = getWindow().getDecorView().findViewById(android.R.id.content);
            content.setOnApplyWindowInsetsListener((v, insets) -> {
                // Only the status bar's top inset and the navigation bar's bottom inset are used.
                // For example, a top of 63 and a bottom of 126 pixels give padding (0, 63, 0, 126)
                // in portrait with the bars visible.
                int statusBar = insets.getInsets(WindowInsets.Type.statusBars()).top;
                int navBar = insets.getInsets(WindowInsets.Type.navigationBars()).bottom; // SDK 30 API

                // Check if we're in immersive mode (no system UI)
                int visibility = getWindow().getDecorView().getSystemUiVisibility();
                // This reads the requested visibility flags, not what is on screen. onStart sets
                // IMMERSIVE_STICKY, so the padding stays zero until showSystemUI or
                // transitionFromSplashScreen replaces the flags with LAYOUT_STABLE alone.
                boolean isImmersive = (visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0;

                // Only apply padding if system UI is visible and in portrait mode
                if (isImmersive || currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                    // With the bars hidden, or when not in portrait, the page fills the whole
                    // window, including the area under any bars.
                    bridge.getWebView().setPadding(0, 0, 0, 0);
                } else {
                    bridge.getWebView().setPadding(0, statusBar, 0, navBar);
                }

                // Notify JS of inset changes
                try {
                    JSObject insetsData = new JSObject();
                    insetsData.put("statusBarHeight", statusBar);
                    insetsData.put("navBarHeight", navBar);
                    insetsData.put("isImmersive", isImmersive);

                    // The payload is sent as a JSON string, and the heights are raw device pixels,
                    // not CSS pixels.
                    bridge.triggerWindowJSEvent("systemInsets", insetsData.toString());
                } catch (Exception e) {
                    // Prevent logging errors
                }

                // The insets are returned without being consumed, so dispatch to the content
                // view's children continues with them.
                return insets;
            });

            // Forces a first pass so the padding and the event happen without waiting for a
            // system-driven insets change.
            content.requestApplyInsets();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real change of orientation is acted on, so repeated configuration calls with the
        // same orientation do nothing.
        if (currentOrientation != newConfig.orientation) {
            // Updated before insets are requested, so the listener sees the new orientation when
            // it recomputes the padding.
            currentOrientation = newConfig.orientation;
            // Reapply insets when orientation changes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                View content = getWindow().getDecorView().findViewById(android.R.id.content);
                content.requestApplyInsets();
            }

            // Notify the web app of the orientation change
            try {
                // Dispatches a plain DOM event so page code listening for the standard
                // orientationchange event is notified.
                bridge.getWebView().evaluateJavascript("window.dispatchEvent(new Event('orientationchange'));", null);
            } catch (Exception e) {
                // Prevent logging errors
            }
        }
    }

    /**
     * Applies the same immersive flag set as onStart but leaves FLAG_FULLSCREEN as it is.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        int uiOptions =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * LAYOUT_STABLE alone clears the hide and fullscreen flags; from API 30 the insets controller
     * also shows both bars explicitly. The page is told only when window.belroVex exists.
     */
    private void showSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getInsetsController().show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        }
        
        // Clear the fullscreen flag we set during splash screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Notify the web app that system UI is now visible and adjust content
        try {
            // evaluateJavascript runs asynchronously, and its result is dropped because the
            // callback is null.
            String script = "if (window.belroVex) { window.belroVex.onSystemUIVisibilityChanged(true); }";
            bridge.getWebView().evaluateJavascript(script, null);
        } catch (Exception e) {
            // JavaScript bridge might not be ready, this is okay
        }
    }

    /**
     * Unlike showSystemUI, this leaves FLAG_FULLSCREEN and the insets controller untouched and
     * reports through a systemUIVisible window event instead of window.belroVex.
     */
    private void transitionFromSplashScreen() {
        Log.d(TAG, "Transitioning from splash screen to normal UI");
        
        // Show system UI elements smoothly
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View content = getWindow().getDecorView().findViewById(android.R.id.content);
            // The insets listener now runs without IMMERSIVE_STICKY set, so in portrait it pads
            // the WebView by the bar heights.
            content.requestApplyInsets();
        }
        
        // Notify web app that system UI is now visible
        try {
            // The empty JSON object carries no data; the event itself is the signal.
            bridge.triggerWindowJSEvent("systemUIVisible", "{}");
        } catch (Exception e) {
            Log.e(TAG, "Error sending system UI visible event: " + e.getMessage());
        }
    }

    /**
     * Computes the same upper-cased ANDROID_ID that getTestDeviceId returns.
     */
    private void print_test_device_id() {
        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
    }

    /**
     * Asks UMP to refresh this user's consent requirements. On success it loads a form only when
     * UMP reports one is available; on failure it does nothing.
     */
    private void initialize_ump_sdk() {
        // Set tag for under age of consent. Here false means users are not under age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();
        // ConsentPlugin reads consent through the same UserMessagingPlatform call, so it sees the
        // status this refresh updates.
        consent_information = UserMessagingPlatform.getConsentInformation(this);

        consent_information.requestConsentInfoUpdate(
            this,
            params,
            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                @Override
                public void onConsentInfoUpdateSuccess() {
                    // The consent information has been updated successfully.
                    if (consent_information.isConsentFormAvailable()) {
                        // Availability alone triggers the load; whether the form is shown is
                        // decided later in show_form_if_needed by the REQUIRED status.
                        load_consent_form();
                    }
                }
            },
            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                @Override
                public void onConsentInfoUpdateFailure(FormError formError) {
                }
            }
        );
    }

    /**
     * Debug counterpart of load_consent_form. It shows the form as soon as it loads whatever the
     * status, and after dismissal it re-enters the normal load path while the status is REQUIRED.
     */
    private void load_and_show_test_form()
    {
        UserMessagingPlatform.loadConsentForm(
            this,
            new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                @Override
                public void onConsentFormLoadSuccess(ConsentForm form) {
                    consent_form = form;
                    consent_form.show(MainActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            // Log consent result after form is dismissed
                            if (formError != null) {
                                System.out.println("Consent form dismissed with error: " + formError.getMessage());
                            } else {
                                System.out.println("Consent form dismissed, consent status: " +
                                    consent_information.getConsentStatus());
                            }
                            // Reload the form if consent is still required
                            if (consent_information.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                                // This check runs even after a dismissal error, so the cycle
                                // continues until the status moves away from REQUIRED.
                                load_consent_form();
                            }
                        }
                    });
                }
            },
            new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                @Override
                public void onConsentFormLoadFailure(FormError formError) {
                    System.out.println("Consent form load failed: " + formError.getMessage());
                }
            }
        );
    }

    /**
     * Performs the same refresh as initialize_ump_sdk, but with a debug geography so UMP treats
     * the device as being in the EEA. It shows the form after any successful update without
     * checking availability.
     */
    private void initialize_ump_sdk_with_debug_settings()
    {
        ConsentDebugSettings.Builder debug_settings_builder = new ConsentDebugSettings.Builder(this)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .addTestDeviceHashedId(this.getTestDeviceId());
        ConsentDebugSettings debug_settings = debug_settings_builder.build();

        ConsentRequestParameters params_with_debug = new ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .setConsentDebugSettings(debug_settings)
            .build();


        consent_information = UserMessagingPlatform.getConsentInformation(this);

        consent_information.requestConsentInfoUpdate(
            this,
            params_with_debug,
            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                @Override
                public void onConsentInfoUpdateSuccess() {
                    load_and_show_test_form();
                }
            },
            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                @Override
                public void onConsentInfoUpdateFailure(FormError formError) {
                    System.out.println("Consent info update FAILED: " + formError.getMessage());
                }
            }
        );
    }

    private String getTestDeviceId() {
        // ANDROID_ID is a hex string scoped to the app's signing key, the user and the device; it
        // is upper-cased before use.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
    }

    /**
     * Stores the loaded form before calling show_form_if_needed, which shows consent_form. A load
     * failure is only printed, so nothing retries it.
     */
    private void load_consent_form() {
        UserMessagingPlatform.loadConsentForm(
            this,
            new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                @Override
                public void onConsentFormLoadSuccess(ConsentForm form) {
                    consent_form = form;
                    show_form_if_needed();
                }
            },
            new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                @Override
                public void onConsentFormLoadFailure(FormError formError) {
                    System.out.println("Consent form load failed: " + formError.getMessage());
                }
            }
        );
    }

    /**
     * Shows the stored form only while the status is REQUIRED, and after dismissal reloads while
     * it remains REQUIRED. The form keeps returning until the user's choice changes the status;
     * NOT_REQUIRED, OBTAINED or UNKNOWN end the chain.
     */
    private void show_form_if_needed() {
        System.out.println("Checking if form needs to be shown, consent status: " + consent_information.getConsentStatus());

        if (consent_information.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            consent_form.show(MainActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(FormError formError) {
                    if (formError != null) {
                        System.out.println("Consent form dismissed with error: " + formError.getMessage());
                    } else {
                        // Get and log the new consent status
                        int consent_status = consent_information.getConsentStatus();
                        System.out.println("Consent form dismissed successfully, new consent status: " + consent_status);

                        // Log if we can show personalized ads based on consent
                        boolean can_show_personalized_ads = consent_status == ConsentInformation.ConsentStatus.OBTAINED;
                        System.out.println("Can show personalized ads: " + can_show_personalized_ads);
                    }

                    // Reload the form if consent is still required
                    if (consent_information.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        // This check also runs after a dismissal error, so a failed show with the
                        // status still REQUIRED leads to another load.
                        load_consent_form();
                    }
                }
            });
        } else {
            System.out.println("Not showing consent form because consent status is: " +
                consent_information.getConsentStatus() + " (not REQUIRED)");
        }
    }

    /**
     * Channel id "com.belrovex.price_alerts" must match the id used when posting. Creating a
     * channel that already exists changes only its name and description, not its importance.
     * Requires API 26.
     */
    private void createNotificationChannel() {
        // The name and description are what the user sees for this channel in the app's
        // notification settings.
        CharSequence name = "Open Price Alerts";
        String description = "Price alerts for BelroVex app while app is open";
        // IMPORTANCE_DEFAULT makes a sound but does not show the notification as a heads-up
        // pop-up.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("com.belrovex.price_alerts", name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
