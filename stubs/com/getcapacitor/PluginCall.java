// Stand-in for the Capacitor runtime (no registry serves it): one call from the web layer, with its
// JSON data, settled by resolve or reject.
package com.getcapacitor;

import org.json.JSONException;

public class PluginCall {

    private final BridgeActivity bridge;
    private final String name;
    private final JSObject data;

    PluginCall(BridgeActivity bridge, String name, JSObject data) {
        this.bridge = bridge;
        this.name = name;
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        try {
            return data.getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        bridge.send("resolve", name, result);
    }

    public void reject(String message) {
        bridge.send("reject", name, new JSObject().put("message", message));
    }
}
