// Stand-in for the Umeng ad SDK (an ad service, not rebuilt): init has no effect, and each load
// succeeds at once with an ad of its own type; a splash load with no time left fails.
package com.umeng.union;

import android.content.Context;

import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;
import com.umeng.union.api.UMUnionApi.AdLoadListener;
import com.umeng.union.api.UMUnionApi.AdType;

public final class UMUnionSdk {

    private static final UMUnionApi API = new UMUnionApi();

    private UMUnionSdk() {
    }

    public static void init(Context context) {
    }

    public static UMUnionApi getApi() {
        return API;
    }

    public static void loadNativeBannerAd(UMAdConfig config, AdLoadListener<UMNativeAD> listener) {
        listener.onSuccess(AdType.NATIVE_BANNER, new UMNativeAD());
    }

    public static void loadRewardAd(UMAdConfig config, AdLoadListener<UMRewardAD> listener) {
        listener.onSuccess(AdType.REWARD, new UMRewardAD());
    }

    public static void loadSplashAd(UMAdConfig config, AdLoadListener<UMSplashAD> listener, int timeout) {
        if (timeout <= 0) {
            listener.onFailure(AdType.SPLASH, "splash load timed out");
        } else {
            listener.onSuccess(AdType.SPLASH, new UMSplashAD());
        }
    }
}
