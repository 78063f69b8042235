// Stand-in for the Capacitor runtime (no registry serves it): the base of a native plug-in that
// BridgeActivity creates, loads and calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    BridgeActivity bridge;

    public Activity getActivity() {
        return bridge;
    }

    public Context getContext() {
        return bridge;
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.send("event", eventName, data);
    }

    public void execute(Runnable runnable) {
        bridge.executor.execute(runnable);
    }
}
