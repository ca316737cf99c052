// Stand-in for Capacitor's Android runtime, which can't be built here (see README.md).
package com.getcapacitor;

/** One call from the page, with its options and its way back. */
public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final JSObject data;

    PluginCall(Bridge bridge, String callbackId, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        bridge.sendResult(callbackId, "data", data);
    }

    public void reject(String message) {
        bridge.sendResult(callbackId, "error", new JSObject().put("message", message));
    }
}
