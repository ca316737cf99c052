/*
 * Exposes a Capacitor echo method that ignores the call's input, asks the runtime for a garbage
 * collection, and then resolves the call with no data.
 */
package com.belrovex.crypto.market.chart.tracker;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Echo")
public class EchoPlugin extends Plugin {
    @PluginMethod
    public void echo(PluginCall call) {
        // Invoke garbage collection
        try {
            // gc() is only a request to the VM, and the call is resolved whether or not a
            // collection actually ran.
            Runtime.getRuntime().gc();
            Log.d("MyGcUtility", "Garbage collection invoked.");
        } catch (Exception e) {
            Log.e("MyGcUtility", "Error invoking garbage collection: ", e);
        }
        // Resolve the call
        call.resolve();
    }
}
