// Stand-in for Google's consent SDK (UMP), not served here (see README.md).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * The status is kept per app: UNKNOWN before any update; an update succeeds and makes it
 * REQUIRED, with a form available, until the user has answered the form.
 */
public class ConsentInformation {
    static final String PREFS = "consent_stand_in";
    static final String STATUS = "status";

    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return prefs.getInt(STATUS, ConsentStatus.UNKNOWN);
    }

    public boolean isConsentFormAvailable() {
        return getConsentStatus() != ConsentStatus.UNKNOWN;
    }

    /** Answers later on the main thread, as the update is asynchronous. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The params are ignored and onFailure is never called, so the status always becomes
            // REQUIRED; the SDK can answer NOT_REQUIRED, such as outside regulated regions.
            if (getConsentStatus() != ConsentStatus.OBTAINED) {
                prefs.edit().putInt(STATUS, ConsentStatus.REQUIRED).commit();
            }
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }
}
