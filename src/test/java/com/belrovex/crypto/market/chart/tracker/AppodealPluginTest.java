/*
 * Checks the Appodeal plugin through the bridge on an hdpi screen. initialize, showBannerAd and
 * hideBannerAd are called as the page would call them. The tests then inspect the banner view in
 * the activity's content and the scripts sent to the page. banner() finds the banner as the first
 * content child whose class name contains Banner.
 */
package com.belrovex.crypto.market.chart.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** At hdpi (density 1.5): 40 dp is 60 px, and 59 dp is 88 px, truncated. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class, qualifiers = "hdpi")
public class AppodealPluginTest {
    /**
     * These are the exact scripts the page receives when the banner shows or hides. The tests
     * compare whole strings, so any change in spacing or key order breaks them.
     */
    private static final String SHOWN = "window.Capacitor.triggerPluginEvent(\"Appodeal\", \"bannerVisibilityChanged\", {\"isVisible\":true});";
    private static final String HIDDEN = "window.Capacitor.triggerPluginEvent(\"Appodeal\", \"bannerVisibilityChanged\", {\"isVisible\":false});";

    @Test
    public void initializeLiftsABannerThatAppearsByTheDefaultMargin() throws Exception {
        Page page = new Page();
        assertEquals("{}", page.resolve("Appodeal", "initialize", "{}"));
        Appodeal.show(page.activity, Appodeal.BANNER);
        Page.idle(1);
        View banner = banner(page);
        // initialize already sets the default margin, even though the banner stays invisible until
        // showBannerAd.
        assertEquals(88, ((ViewGroup.MarginLayoutParams) banner.getLayoutParams()).bottomMargin);
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void showBannerAdRevealsTheBannerLiftedByTheMargin() throws Exception {
        Page page = initialized();
        // A margin option of 40 replaces the default, and the call resolves with value true.
        assertEquals("{\"value\":true}", page.resolve("Appodeal", "showBannerAd", "{\"margin\":40}"));
        View banner = banner(page);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", ((TextView) banner).getText().toString());
        assertEquals(60, ((ViewGroup.MarginLayoutParams) banner.getLayoutParams()).bottomMargin);
        // Exactly one SHOWN script means showing the banner announces it to the page once.
        assertEquals(1, page.scripts().stream().filter(SHOWN::equals).count());
    }

    @Test
    public void hideBannerAdHidesTheBannerAndTellsThePage() throws Exception {
        Page page = initialized();
        // call rather than resolve, because only the side effects matter here.
        page.call("Appodeal", "showBannerAd", "{}");
        View banner = banner(page);
        // With no margin option, showBannerAd falls back to the default margin.
        assertEquals(88, ((ViewGroup.MarginLayoutParams) banner.getLayoutParams()).bottomMargin);

        assertEquals("{\"value\":true}", page.resolve("Appodeal", "hideBannerAd", "{}"));
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // Hiding also detaches the banner from the content view; the test still holds its own
        // reference to check visibility.
        assertNull(banner.getParent());
        assertTrue(page.scripts().contains(HIDDEN));
    }

    @Test
    public void someTestResolvesWithTheValueGiven() throws Exception {
        // someTest echoes the given value back in its data.
        assertEquals("{\"value\":\"abc\"}", new Page().resolve("Appodeal", "someTest", "{\"value\":\"abc\"}"));
    }

    /** Started, with initialize's look for a banner over. */
    private static Page initialized() throws Exception {
        Page page = new Page();
        page.call("Appodeal", "initialize", "{}");
        Page.idle(6);
        return page;
    }

    private static View banner(Page page) {
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // The banner is matched by class name, and the first match wins.
            if (content.getChildAt(i).getClass().getName().contains("Banner")) {
                return content.getChildAt(i);
            }
        }
        throw new AssertionError("no banner");
    }
}
