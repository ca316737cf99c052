/*
 * Checks the consent form the app shows at start. Backing out brings up a new form; answering with
 * the negative button closes it, and a second Page shows no new dialog. check_consent_status
 * reports status 2 before an answer and 3 after the positive button, with personalized ads allowed
 * only then.
 */
package com.belrovex.crypto.market.chart.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ConsentPluginTest {
    @Test
    public void theFormShowsAtStartUntilAnswered() {
        new Page();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());

        // Back does not count as an answer; within a second a new form is up.
        form.onBackPressed();
        Page.idle(1);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(form, again);
        assertTrue(again.isShowing());

        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Page.idle(1);
        assertFalse(again.isShowing());
        new Page();
        // The latest dialog is still the answered one, so the second start kept the answer and did
        // not show the form again.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkConsentStatusReportsTheCachedStatus() throws Exception {
        Page page = new Page();
        assertEquals("{\"status\":2,\"is_consent_form_available\":true,\"can_show_personalized_ads\":false}",
                page.resolve("Consent", "check_consent_status", "{}"));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.idle(1);
        assertEquals("{\"status\":3,\"is_consent_form_available\":true,\"can_show_personalized_ads\":true}",
                page.resolve("Consent", "check_consent_status", "{}"));
    }
}
