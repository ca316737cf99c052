/*
 * Checks MainActivity's window setup, its notification and boot permission requests, its web view
 * settings, and that each plugin answers through the bridge. Fixed window insets are fed into the
 * content view to check the web view padding and the systemInsets event sent to the page. This is
 * done in immersive mode, after forceShowSystemUI, and after a turn to landscape.
 */
package com.belrovex.crypto.market.chart.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class MainActivityTest {
    /**
     * The system UI flags the activity must set exactly; any extra or missing flag fails the
     * equality check.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    /**
     * A 63 px status bar and a 126 px navigation bar, fed to the content view by the tests below.
     */
    private static final WindowInsets BARS = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 126))
            .build();

    @Test
    public void startsFullscreenImmersivePortraitWithThePluginsReachable() throws Exception {
        Page page = new Page();
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(IMMERSIVE, page.activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        // Notification permission is asked for with request code 101.
        assertPermissionRequest(page.activity, Manifest.permission.POST_NOTIFICATIONS, 101);
        assertFalse(page.webView.isVerticalScrollBarEnabled());
        assertFalse(page.webView.isHorizontalScrollBarEnabled());
        assertEquals(View.OVER_SCROLL_NEVER, page.webView.getOverScrollMode());
        assertEquals(R.drawable.ic_stat_belrovex_notification_small_icon, LocalNotificationManager.getDefaultSmallIcon());
        for (String[] method : new String[][] {{"Echo", "echo"}, {"Appodeal", "someTest"},
                {"Consent", "check_consent_status"}, {"ScreenOrientation", "getCurrentOrientation"}}) {
            // Each call must answer with data rather than an error.
            assertTrue(method[0], page.call(method[0], method[1], "{}").has("data"));
        }

        // With notifications allowed, the boot permission is the last one asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertPermissionRequest(second, Manifest.permission.RECEIVE_BOOT_COMPLETED, 2);
    }

    @Test
    public void padsTheWebViewOnlyAroundShownBarsAndTellsThePage() throws Exception {
        Page page = new Page();
        View content = page.activity.findViewById(android.R.id.content);
        content.dispatchApplyWindowInsets(BARS);
        // In immersive mode there is no padding, but the page still gets the bar heights with
        // isImmersive true.
        assertPadding(page.webView, 0, 0);
        assertEquals(insetsEvent(63, 126, true), last(page.scripts()));

        page.call("ScreenOrientation", "forceShowSystemUI", "{}");
        content.dispatchApplyWindowInsets(BARS);
        // After forceShowSystemUI the top and bottom padding equal the bar heights.
        assertPadding(page.webView, 63, 126);
        assertEquals(insetsEvent(63, 126, false), last(page.scripts()));
    }

    @Test
    public void orientationChangeReachesTheActivityAndThePage() throws Exception {
        Page page = new Page();
        page.call("ScreenOrientation", "forceShowSystemUI", "{}");
        RuntimeEnvironment.setQualifiers("+land");
        page.controller.configurationChange();
        Page.idle(1);
        // The same instance after configurationChange shows the activity took the change without
        // being recreated.
        assertSame(page.activity, page.controller.get());
        assertTrue(page.scripts().contains("window.dispatchEvent(new Event('orientationchange'));"));

        // The bars are shown, but the padding follows the new orientation.
        page.activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(BARS);
        assertPadding(page.webView, 0, 0);
    }

    private static void assertPermissionRequest(MainActivity activity, String permission, int requestCode) {
        // Only the most recent permission request is reported, so this checks the last one asked
        // for.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        assertEquals(requestCode, request.requestCode);
    }

    private static void assertPadding(WebView webView, int top, int bottom) {
        // Left and right padding are always expected to be 0.
        assertArrayEquals(new int[] {0, top, 0, bottom}, new int[] {webView.getPaddingLeft(),
                webView.getPaddingTop(), webView.getPaddingRight(), webView.getPaddingBottom()});
    }

    private static String insetsEvent(int statusBar, int navBar, boolean immersive) {
        return "window.dispatchEvent(new CustomEvent(\"systemInsets\", {detail: {\"statusBarHeight\":" + statusBar
                + ",\"navBarHeight\":" + navBar + ",\"isImmersive\":" + immersive + "}}));";
    }

    /**
     * Throws if no script was sent.
     */
    static String last(List<String> scripts) {
        return scripts.get(scripts.size() - 1);
    }
}
