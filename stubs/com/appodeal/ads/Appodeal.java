// Stand-in for the Appodeal ad SDK, an ad service not served here (see README.md).
package com.appodeal.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appodeal.ads.utils.Log;

/**
 * After initialize with BANNER, show puts a placeholder banner at the bottom of the activity's
 * content, a test ad while testing is set; hide takes it away.
 */
public class Appodeal {
    public static final int BANNER = 4;

    private static boolean testing;
    private static Log.LogLevel logLevel;
    private static String appKey;
    private static int adTypes;
    private static BannerView banner;

    public static void setTesting(boolean value) {
        testing = value;
    }

    public static void setLogLevel(Log.LogLevel value) {
        // Kept but never read, so the stub logs nothing at any level.
        logLevel = value;
    }

    public static void initialize(Activity activity, String key, int types) {
        // The key is only kept and nothing is fetched; the SDK starts loading ads of these types
        // on initialize.
        appKey = key;
        adTypes = types;
    }

    public static boolean show(Activity activity, int types) {
        if ((adTypes & types & BANNER) == 0) {
            return false;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (banner == null || banner.getParent() != content) {
            banner = new BannerView(activity);
            int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
            content.addView(banner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        }
        return true;
    }

    public static void hide(Activity activity, int types) {
        if ((types & BANNER) != 0 && banner != null && banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
            banner = null;
        }
    }

    /** The placeholder banner: one solid colour with the words "Ad" or "Test ad". */
    static class BannerView extends TextView {
        BannerView(Activity activity) {
            super(activity);
            setText(testing ? "Test ad" : "Ad");
            setTextColor(Color.WHITE);
            setBackgroundColor(Color.rgb(25, 118, 210));
            setGravity(Gravity.CENTER);
        }
    }
}
