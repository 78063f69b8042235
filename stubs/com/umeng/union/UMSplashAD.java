// Stand-in for the Umeng ad SDK (an ad service, not rebuilt): a splash ad that, once shown,
// dismisses itself after a short display.
package com.umeng.union;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.umeng.union.api.UMUnionApi;

public class UMSplashAD extends UMUnionApi.AdDisplay {

    private static final long DISPLAY_MILLIS = 3000;

    public UMSplashAD() {
        super(UMUnionApi.AdType.SPLASH);
    }

    public void show(ViewGroup container) {
        show();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (eventListener instanceof UMUnionApi.SplashAdListener) {
                ((UMUnionApi.SplashAdListener) eventListener).onDismissed();
            }
        }, DISPLAY_MILLIS);
    }
}
