// Stand-in for the Umeng ad SDK (an ad service, not rebuilt): with no ad server here, every load
// succeeds at once with an ad of its own type, and show() reports the ad exposed.
package com.umeng.union.api;

import android.app.Activity;
import android.view.View;

import com.umeng.union.UMFloatingIconAD;

import java.util.Map;

public class UMUnionApi {

    public enum AdType { SPLASH, INTERSTITIAL, FLOATING_BANNER, NATIVE_BANNER, FLOATING_ICON, NOTIFICATION, REWARD }

    public interface AdLoadListener<T> {
        void onSuccess(AdType adType, T ad);

        void onFailure(AdType adType, String error);
    }

    public interface AdCloseListener {
        void onClosed(AdType adType);
    }

    public interface AdEventListener {
        void onExposed();

        void onClicked(View view);

        void onError(int code, String error);
    }

    public interface RewardAdListener extends AdEventListener {
        void onReward(boolean rewarded, Map<String, Object> extra);

        void onDismissed();
    }

    public interface SplashAdListener extends AdEventListener {
        void onDismissed();
    }

    /** A loaded ad. */
    public static class AdDisplay {

        protected final AdType adType;
        protected AdEventListener eventListener;
        protected AdCloseListener closeListener;

        public AdDisplay(AdType adType) {
            this.adType = adType;
        }

        public void setAdCloseListener(AdCloseListener listener) {
            closeListener = listener;
        }

        public void setAdEventListener(AdEventListener listener) {
            eventListener = listener;
        }

        /**
         * In this stub, show only reports exposure to the event listener and draws nothing, unlike
         * the real SDK, which displays the ad.
         */
        public void show() {
            if (eventListener != null) {
                eventListener.onExposed();
            }
        }

        public void show(Activity activity) {
            show();
        }
    }

    /**
     * Loads here call onSuccess at once and ignore the activity and config, unlike the real SDK,
     * which requests an ad for the configured slot.
     */
    public void loadInterstitialAd(Activity activity, UMAdConfig config, AdLoadListener<AdDisplay> listener) {
        listener.onSuccess(AdType.INTERSTITIAL, new AdDisplay(AdType.INTERSTITIAL));
    }

    public void loadFloatingBannerAd(Activity activity, UMAdConfig config, AdLoadListener<AdDisplay> listener) {
        listener.onSuccess(AdType.FLOATING_BANNER, new AdDisplay(AdType.FLOATING_BANNER));
    }

    public void loadNotificationAd(UMAdConfig config, AdLoadListener<AdDisplay> listener) {
        listener.onSuccess(AdType.NOTIFICATION, new AdDisplay(AdType.NOTIFICATION));
    }

    public void loadFloatingIconAd(Activity activity, UMAdConfig config, AdLoadListener<UMFloatingIconAD> listener) {
        listener.onSuccess(AdType.FLOATING_ICON, new UMFloatingIconAD());
    }
}
