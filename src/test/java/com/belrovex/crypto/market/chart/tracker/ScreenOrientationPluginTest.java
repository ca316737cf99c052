/*
 * Drives the ScreenOrientation and Echo plugins through Page as the web page calls them, checking
 * the JSON each call resolves with and what it leaves on the activity: the requested orientation,
 * the FLAG_FULLSCREEN window flag and the decor view's system UI flags. The lock cases share one
 * Page, so each later case also shows that lock undoes the state an earlier case set.
 */
package com.belrovex.crypto.market.chart.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ScreenOrientation and Echo, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ScreenOrientationPluginTest {
    @Test
    public void echoResolvesWithNoData() throws Exception {
        assertEquals("{}", new Page().resolve("Echo", "echo", "{}"));
    }

    @Test
    public void lockChoosesOrientationAndSystemUi() throws Exception {
        Page page = new Page();
        // Each row holds the options, the expected requested orientation, whether FLAG_FULLSCREEN
        // is set and the exact system UI flags; LANDSCAPE in capitals must still lock landscape,
        // and an unknown or absent orientation gives UNSPECIFIED with the bars shown.
        Object[][] cases = {
                {"{\"orientation\":\"portrait\"}", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, false, View.SYSTEM_UI_FLAG_LAYOUT_STABLE},
                {"{\"orientation\":\"LANDSCAPE\"}", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, true, MainActivityTest.IMMERSIVE},
                {"{\"orientation\":\"sideways\"}", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, false, View.SYSTEM_UI_FLAG_LAYOUT_STABLE},
                {"{}", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, false, View.SYSTEM_UI_FLAG_LAYOUT_STABLE},
        };
        // Rows run in order on one page, so the sideways row after LANDSCAPE checks that the
        // fullscreen and immersive flags are cleared again.
        for (Object[] c : cases) {
            assertEquals("{}", page.resolve("ScreenOrientation", "lock", (String) c[0]));
            // The options text is the failure message, so a failing row names itself.
            assertEquals(c[0].toString(), c[1], page.activity.getRequestedOrientation());
            assertWindow(page, (boolean) c[2], (int) c[3]);
        }
    }

    @Test
    public void unlockReturnsToPlainPortraitWithTheBarsShown() throws Exception {
        Page page = new Page();
        // Its result is not checked; landscape puts the window into fullscreen first, so the
        // unlock has something to undo.
        page.call("ScreenOrientation", "lock", "{\"orientation\":\"landscape\"}");
        assertEquals("{}", page.resolve("ScreenOrientation", "unlock", "{}"));
        // Unlock asks for fixed PORTRAIT, not the sensor portrait that a portrait lock gives.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        assertWindow(page, false, View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Test
    public void splashScreenDismissedShowsTheBarsAndTellsListeners() throws Exception {
        Page page = new Page();
        assertEquals("{\"transition\":\"completed\"}", page.resolve("ScreenOrientation", "splashScreenDismissed", "{}"));
        // The expected script has the form Bridge.sendEvent builds, carrying the same data the
        // call resolved with.
        assertTrue(page.scripts().contains("window.Capacitor.triggerPluginEvent(\"ScreenOrientation\", \"systemUIVisible\", {\"transition\":\"completed\"});"));
        assertWindow(page, false, View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Test
    public void forceShowSystemUiShowsTheBarsAndTellsListeners() throws Exception {
        Page page = new Page();
        assertEquals("{\"visible\":true}", page.resolve("ScreenOrientation", "forceShowSystemUI", "{}"));
        assertTrue(page.scripts().contains("window.Capacitor.triggerPluginEvent(\"ScreenOrientation\", \"systemUIVisible\", {\"visible\":true});"));
        assertWindow(page, false, View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Test
    public void getCurrentOrientationFollowsTheConfiguration() throws Exception {
        Page page = new Page();
        assertEquals("{\"type\":\"portrait\"}", page.resolve("ScreenOrientation", "getCurrentOrientation", "{}"));
        // +land adds the landscape qualifier to the current ones; only after configurationChange
        // does the activity get the new configuration.
        RuntimeEnvironment.setQualifiers("+land");
        page.controller.configurationChange();
        assertEquals("{\"type\":\"landscape\"}", page.resolve("ScreenOrientation", "getCurrentOrientation", "{}"));
    }

    private static void assertWindow(Page page, boolean fullscreen, int systemUi) {
        Window window = page.activity.getWindow();
        assertEquals(fullscreen, (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Exact equality, so any system UI flag beyond those expected fails the check.
        assertEquals(systemUi, window.getDecorView().getSystemUiVisibility());
    }
}
