/*
 * Exposes a Capacitor method that reads the UMP consent state for the current activity and returns
 * it to JavaScript as the raw status, whether a form is available, and a personalized-ads flag.
 */
package com.belrovex.crypto.market.chart.tracker;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

@CapacitorPlugin(name = "Consent")
public class ConsentPlugin extends Plugin 
{
    @PluginMethod()
    public void check_consent_status(PluginCall call) 
    {
        ConsentInformation consent_info = UserMessagingPlatform.getConsentInformation(this.getActivity());
        JSObject ret = new JSObject();
        ret.put("status", consent_info.getConsentStatus());
        ret.put("is_consent_form_available", consent_info.isConsentFormAvailable());
        // Only OBTAINED counts as permission for personalized ads, so REQUIRED, NOT_REQUIRED and
        // UNKNOWN all yield false.
        boolean can_show_personalized_ads = consent_info.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED;
        System.out.println(can_show_personalized_ads);
        ret.put("can_show_personalized_ads", can_show_personalized_ads);
        call.resolve(ret);
    }
}
