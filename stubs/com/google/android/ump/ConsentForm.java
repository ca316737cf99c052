// Stand-in for Google's consent SDK (UMP), not served here (see README.md).
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * A plain dialog with one button to consent and one not to. Either answer is recorded and makes
 * the status OBTAINED; closing the dialog without an answer leaves the status as it was. The
 * dismissed listener is told in each case, with no error.
 */
public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("May we use your data to show you personalised ads?")
                .setPositiveButton("Consent", (dialog, which) -> answer(activity, true, onDismissed))
                .setNegativeButton("Do not consent", (dialog, which) -> answer(activity, false, onDismissed))
                .setOnCancelListener(dialog -> onDismissed.onConsentFormDismissed(null))
                .show();
    }

    private static void answer(Activity activity, boolean consented, OnConsentFormDismissedListener onDismissed) {
        // Only a status and a flag are stored; the SDK writes the IAB TCF consent strings to
        // default shared preferences.
        activity.getSharedPreferences(ConsentInformation.PREFS, Context.MODE_PRIVATE).edit()
                .putInt(ConsentInformation.STATUS, ConsentInformation.ConsentStatus.OBTAINED)
                .putBoolean("consented", consented)
                .commit();
        onDismissed.onConsentFormDismissed(null);
    }
}
