/*
 * Starts the Capacitor bridge locked to portrait, registering three native plugins before
 * super.onCreate so the bridge created there includes them.
 */
package com.ralrora.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep the phone experience portrait-only.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        registerPlugin(AdPlugin.class);
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
