// Stand-in for Capacitor's Android runtime, which can't be built here (see README.md).
package com.getcapacitor;

import android.app.Activity;

/** The base of a plugin that the bridge makes and calls. */
public class Plugin {
    Bridge bridge;
    String name;

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.sendEvent(name, eventName, data);
    }

    protected void handleOnDestroy() {
    }
}
