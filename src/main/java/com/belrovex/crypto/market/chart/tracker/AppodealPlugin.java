/*
 * Exposes banner ad control to a Capacitor web layer: initialize starts the Appodeal SDK for
 * banners, showBannerAd asks it to show one, and hideBannerAd hides it. Because the SDK adds its
 * banner view itself, initialize and showBannerAd both poll the activity's content view for a
 * child whose class name looks like an ad, keep it invisible, set its bottom margin and reveal it
 * on a later frame. The shared flags shouldShowBanner, bannerPositioned and isAdjustingMargin are
 * changed inside runnables that run on the UI thread, and they stop the polling once the banner is
 * placed. Visibility reaches JavaScript as "bannerVisibilityChanged" events, sent only when the
 * reported state flips.
 */
package com.belrovex.crypto.market.chart.tracker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.utils.Log;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Appodeal")
public class AppodealPlugin extends Plugin {

    private final String TAG = "appodealplugin";
    /**
     * Set true by showBannerAd and false by hideBannerAd; the delayed show call and the reveal
     * step both check it, so a hide that lands before them cancels both.
     */
    private boolean shouldShowBanner = false;
    /**
     * Milliseconds between polls; with 50 attempts, a search gives up after roughly five seconds.
     */
    private static final int FIND_BANNER_DELAY = 100;
    private boolean isBannerMarginSet = false;
    /**
     * Becomes true only in the reveal step of adjustBannerMargin, and both polling loops stop once
     * they see it.
     */
    private boolean bannerPositioned = false;
    /**
     * Last view matched by findAdView; hideBannerAd makes it invisible again.
     */
    private View currentBannerView = null;
    /**
     * True from the margin change until the reveal; while set, findAdView returns the same view
     * without hiding it again.
     */
    private boolean isAdjustingMargin = false;

    private static final String BANNER_VISIBILITY_CHANGED = "bannerVisibilityChanged";

    private FrameLayout bannerView;

    private ViewTreeObserver.OnGlobalLayoutListener visibilityListener;
    private int currentMargin = 0;
    /**
     * Last state sent to listeners; it starts false, so a hide before any reveal sends no event.
     */
    private boolean isBannerVisible = false;
    private boolean loggingConfigured = false;

    /**
     * Bottom margin in dp: initialize always uses it, and showBannerAd uses it when the call has
     * no "margin".
     */
    private static final int DEFAULT_MARGIN = 59;

    /**
     * Depth-first search that tests each child before its descendants and returns the first match;
     * the test uses the full class name, package included, in lower case.
     */
    private View findAdView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            String className = child.getClass().getName().toLowerCase();

            if (className.contains("ad") || className.contains("banner")) {
                // Skip if it's the same view we're currently positioning
                if (child == currentBannerView && isAdjustingMargin) {
                    return child;
                }
                // Hidden at once so the banner is not seen at its old position; adjustBannerMargin
                // shows it again once the margin is set.
                child.setVisibility(View.INVISIBLE);  // Make it invisible immediately
                currentBannerView = child;
                return child;
            }
            if (child instanceof ViewGroup) {
                View nestedResult = findAdView((ViewGroup) child);
                if (nestedResult != null) {
                    return nestedResult;
                }
            }
        }
        return null;
    }

    /**
     * Acts only when the view's layout params support margins; otherwise the view stays hidden and
     * bannerPositioned stays false, so polling goes on until its attempts run out.
     */
    private void adjustBannerMargin(View bannerView, int margin) {
        if (bannerView != null) {
            try {
                isAdjustingMargin = true;  // Prevent re-entrancy

                ViewGroup.LayoutParams params = bannerView.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    marginParams.bottomMargin = margin;
                    bannerView.setLayoutParams(marginParams);
                    bannerView.requestLayout();

                    // Reveal the banner once the new margin is applied
                    bannerView.post(() -> {
                        // The reveal waits a frame, and it is skipped if the banner is no longer
                        // wanted or another call has since written a different margin.
                        if (shouldShowBanner && marginParams.bottomMargin == margin) {
                            bannerView.setVisibility(View.VISIBLE);
                            bannerPositioned = true;
                            isAdjustingMargin = false;
                            notifyVisibilityChange(true);
                        }
                    });
                }
            } catch (Exception e) {
                // Clears the flag so the next poll can try this view again.
                isAdjustingMargin = false;
            }
        }
    }


    /**
     * Resolves the call right after queuing the UI work, before the SDK has started, and also
     * resolves without data if the activity lookup throws.
     */
    @PluginMethod
    public void initialize(PluginCall call) {
        // Guards the one-time log setup across repeated initialize calls.
        if (!loggingConfigured) {
            Appodeal.setTesting(BuildConfig.DEBUG);
            Appodeal.setLogLevel(Log.LogLevel.none);
            loggingConfigured = true;
        }
        Appodeal.setTesting(BuildConfig.DEBUG);
        try {
            Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Pre-calculate values once
                    final ViewGroup rootView = activity.findViewById(android.R.id.content);
                    final float density = activity.getResources().getDisplayMetrics().density;
                    // The cast truncates: 59 dp at density 1.5 is 88.5 and becomes 88 pixels, and
                    // at density 3.0 it is 177.
                    final int pixelMargin = (int)(DEFAULT_MARGIN * density);

                    // Reset position flags
                    bannerPositioned = false;
                    // Clearing these lets a repeated initialize search for the banner view again.
                    currentBannerView = null;
                    isAdjustingMargin = false;

                    // Initialize Appodeal
                    Appodeal.initialize(activity, "YOUR_APPODEAL_APP_KEY", Appodeal.BANNER);

                    // Poll for the banner view after a short delay
                    isBannerMarginSet = true;
                    // First poll after 250 ms, then one every 100 ms until the banner is placed or
                    // the attempts run out.
                    rootView.postDelayed(new Runnable() {
                        private int attempts = 0;
                        private final int MAX_ATTEMPTS = 50;

                        @Override
                        public void run() {
                            // The post-increment lets checks with attempts 0 to 49 run; the next
                            // run returns without rescheduling.
                            if (bannerPositioned || attempts++ >= MAX_ATTEMPTS) {
                                return;
                            }

                            // Look for ad view
                            View view = findAdView(rootView);
                            if (view != null) {
                                adjustBannerMargin(view, pixelMargin);
                            }

                            // Continue checking if not positioned
                            rootView.postDelayed(this, FIND_BANNER_DELAY);
                        }
                    }, 250); // Initial delay
                }
            });

            call.resolve();
        } catch (Exception e) {
            call.resolve();
        }
    }

    @PluginMethod
    public void showBannerAd(final PluginCall call) {
        // Margin is read in dp and defaults to DEFAULT_MARGIN.
        final String position = call.getString("position", "bottom");
        final Integer margin = call.getInt("margin", DEFAULT_MARGIN);

        try {

            Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // First set visibility flag
                    shouldShowBanner = true;
                    // Cleared so the poll below keeps running until this call's margin has been
                    // applied and revealed.
                    bannerPositioned = false;

                    // Pre-calculate values
                    float density = activity.getResources().getDisplayMetrics().density;
                    // Margin is given in dp.
                    final int pixelMargin = (int)(margin * density);
                    final ViewGroup rootView = activity.findViewById(android.R.id.content);

                    // Use a recursive check for the banner view
                    rootView.post(new Runnable() {
                        private int attempts = 0;
                        private final int MAX_ATTEMPTS = 50;

                        @Override
                        public void run() {
                            // The first check runs on the next frame rather than after a delay.
                            View view = findAdView(rootView);
                            if (view != null) {
                                adjustBannerMargin(view, pixelMargin);
                            }

                            // This loop searches before testing the limit, so a view found on the
                            // last run still gets its margin.
                            if (!bannerPositioned && attempts++ < MAX_ATTEMPTS) {
                                rootView.postDelayed(this, FIND_BANNER_DELAY);
                            }
                        }
                    });

                    // Show ad after view setup
                    rootView.postDelayed(() -> {
                        // The 400 ms delay gives the search a head start; the show is skipped if
                        // hideBannerAd ran in between.
                        if (shouldShowBanner) {
                            Appodeal.show(activity, Appodeal.BANNER);
                        }
                    }, 400);

                    // Return success immediately
                    JSObject ret = new JSObject();
                    ret.put("value", true);
                    // Success is reported once the work is queued, before the ad appears.
                    call.resolve(ret);
                }
            });
        } catch (Exception e) {
            // Reached when the activity lookup or the posting throws; the caller gets value false.
            JSObject ret = new JSObject();
            ret.put("value", false);
            call.resolve(ret);
        }
    }



    @PluginMethod
    public void hideBannerAd(final PluginCall call) {
        try {
            Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Clearing these turns any pending reveal or delayed show into a no-op.
                    bannerPositioned = false;
                    shouldShowBanner = false;
                    isAdjustingMargin = false;

                    if (currentBannerView != null) {
                        currentBannerView.setVisibility(View.INVISIBLE);
                    }

                    Appodeal.hide(activity, Appodeal.BANNER);

                    // Sends an event only if a visible state was last reported.
                    notifyVisibilityChange(false);

                    JSObject ret = new JSObject();
                    ret.put("value", true);
                    call.resolve(ret);
                }
            });
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("value", false);
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void someTest(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);

        try {
            Runtime.getRuntime().gc();
        } catch (Exception e) {

        }

        call.resolve();
    }

    /**
     * Two reveals in a row send one event with isVisible true, because the second sees the state
     * unchanged.
     */
    private void notifyVisibilityChange(boolean visible) {
        // Only notify if state changed
        if (this.isBannerVisible != visible) {
            this.isBannerVisible = visible;
            JSObject ret = new JSObject();
            ret.put("isVisible", visible);
            notifyListeners(BANNER_VISIBILITY_CHANGED, ret);
        }
    }


    @Override
    protected void handleOnDestroy() {
        // Clean up listeners
        if (bannerView != null && visibilityListener != null) {
            bannerView.getViewTreeObserver().removeOnGlobalLayoutListener(visibilityListener);
        }
        super.handleOnDestroy();
    }
}
