/*
 * Bridges a Capacitor web layer to the Umeng union ad SDK, with plugin methods that load and show
 * splash, interstitial, floating banner, native banner, floating icon, notification and reward
 * ads. Each show method reads an appKey and a slot id from the call, lazily initializes the SDK
 * through ensureInitialized, builds a UMAdConfig, then resolves the call from the SDK's
 * load-success callback or rejects it on load failure or a thrown exception. Lifecycle events that
 * arrive after the call has resolved (exposed, clicked, closed, error, reward) are pushed to
 * JavaScript as "adEvent" notifications through notifyAdEvent. Splash and native banner ads live
 * in views this plugin layers over the activity content, and those views are kept in fields so
 * later calls can move or remove them.
 */
package com.ralrora.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.union.UMFloatingIconAD;
import com.umeng.union.UMNativeAD;
import com.umeng.union.UMRewardAD;
import com.umeng.union.UMSplashAD;
import com.umeng.union.UMUnionSdk;
import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;
import com.umeng.union.api.UMUnionApi.AdDisplay;
import com.umeng.union.api.UMUnionApi.AdType;
import com.umeng.union.widget.UMNativeLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "AdPlugin")
public class AdPlugin extends Plugin {
  /**
   * Together with initializedAppKey, records which appKey the SDK was last initialized with; only
   * ensureInitialized reads or writes the pair, under the instance lock.
   */
  private boolean initialized = false;
  private String initializedAppKey = "";
  /**
   * Full-screen host view for the current splash ad, or null when none is shown; set on splash
   * load success and cleared by removeSplashContainer.
   */
  private FrameLayout splashContainer;
  /**
   * The banner container and nativeBannerAd form a pair: both are set on load success and both are
   * cleared by removeNativeBannerContainer, which also destroys the ad.
   */
  private FrameLayout nativeBannerContainer;
  private UMNativeAD nativeBannerAd;

  /**
   * Rejects an empty appKey at once, without touching the UI thread. Otherwise it initializes on
   * the UI thread and resolves with ok true. A repeat call with the same key still resolves,
   * because ensureInitialized returns early.
   */
  @PluginMethod
  public void initialize(final PluginCall call) {
    String appKey = call.getString("appKey", "");
    if (TextUtils.isEmpty(appKey)) {
      call.reject("请先在后台配置广告 AppKey");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        ensureInitialized(appKey);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("message", "广告 SDK 已初始化");
        call.resolve(ret);
      } catch (Exception error) {
        call.reject(error.getMessage() != null ? error.getMessage() : "广告 SDK 初始化失败");
      }
    });
  }

  /**
   * Interstitial and floating banner share one flow in showDisplayAd; the type name picks both the
   * slot-id key and the SDK loader.
   */
  @PluginMethod
  public void showInterstitial(final PluginCall call) {
    showDisplayAd(call, "interstitial");
  }

  @PluginMethod
  public void showFloatingBanner(final PluginCall call) {
    showDisplayAd(call, "floating_banner");
  }

  /**
   * An empty appKey is not checked up front here. ensureInitialized throws inside the try, so the
   * call is rejected with that exception's message.
   */
  @PluginMethod
  public void showNativeBanner(final PluginCall call) {
    Activity activity = getActivity();
    String appKey = call.getString("appKey", "");
    String slotId = resolveSlotId(call, "nativeBannerSlotId");
    activity.runOnUiThread(() -> {
      try {
        ensureInitialized(appKey);
        UMAdConfig config = buildConfig(slotId, call);
        UMUnionSdk.loadNativeBannerAd(config, new UMUnionApi.AdLoadListener<UMNativeAD>() {
          @Override
          public void onSuccess(AdType adType, UMNativeAD ad) {
            // Removes any banner already shown, without a closed event, before the fields are
            // pointed at the newly loaded ad and its container.
            removeNativeBannerContainer(false);
            nativeBannerAd = ad;
            nativeBannerContainer = buildNativeBannerContainer(activity, ad, call);
            // Lays the container over the activity content, using the x, y, width and height the
            // call supplies.
            activity.addContentView(
                nativeBannerContainer,
                buildNativeBannerLayoutParams(call)
            );
            // A close that comes from the SDK removes the banner and reports "closed", the same as
            // the custom close button does.
            ad.setAdCloseListener(type -> removeNativeBannerContainer(true));
            bindNativeBanner(activity, nativeBannerContainer, ad);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("type", String.valueOf(adType));
            ret.put("message", "原生横幅广告已展示");
            call.resolve(ret);
          }

          @Override
          public void onFailure(AdType adType, String error) {
            call.reject(error != null ? error : "原生横幅广告加载失败");
          }
        });
      } catch (Exception error) {
        call.reject(error.getMessage() != null ? error.getMessage() : "原生横幅广告展示失败");
      }
    });
  }

  /**
   * Resolves with no effect when no banner is shown. Otherwise it applies the call's bounds to the
   * live container.
   */
  @PluginMethod
  public void updateNativeBannerPosition(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      FrameLayout container = nativeBannerContainer;
      if (container == null) {
        call.resolve();
        return;
      }
      ViewGroup.LayoutParams current = container.getLayoutParams();
      // Reuses the container's own FrameLayout params so only the bounds change; fresh params are
      // built only if the container holds some other params type.
      FrameLayout.LayoutParams params = current instanceof FrameLayout.LayoutParams
          ? (FrameLayout.LayoutParams) current
          : buildNativeBannerLayoutParams(call);
      applyNativeBannerBounds(params, call);
      container.setLayoutParams(params);
      call.resolve();
    });
  }

  /**
   * Removes the banner with notifyClosed false, so hiding from JavaScript sends no "closed" event.
   */
  @PluginMethod
  public void hideNativeBanner(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      removeNativeBannerContainer(false);
      call.resolve();
    });
  }

  @PluginMethod
  public void showFloatingIcon(final PluginCall call) {
    Activity activity = getActivity();
    String appKey = call.getString("appKey", "");
    String slotId = resolveSlotId(call, "floatingIconSlotId");
    activity.runOnUiThread(() -> {
      try {
        ensureInitialized(appKey);
        UMAdConfig config = buildConfig(slotId, call);
        // The floating icon loader takes the activity as well as the config, and the ad is then
        // shown on that same activity.
        UMUnionSdk.getApi().loadFloatingIconAd(activity, config, new UMUnionApi.AdLoadListener<UMFloatingIconAD>() {
          @Override
          public void onSuccess(AdType adType, UMFloatingIconAD ad) {
            ad.setAdCloseListener(type -> notifyAdEvent("floatingIcon", "closed", "浮标广告已关闭"));
            ad.show(activity);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("type", String.valueOf(adType));
            ret.put("message", "浮标广告已展示");
            call.resolve(ret);
          }

          @Override
          public void onFailure(AdType adType, String error) {
            call.reject(error != null ? error : "浮标广告加载失败");
          }
        });
      } catch (Exception error) {
        call.reject(error.getMessage() != null ? error.getMessage() : "浮标广告展示失败");
      }
    });
  }

  @PluginMethod
  public void showNotification(final PluginCall call) {
    String appKey = call.getString("appKey", "");
    String slotId = resolveSlotId(call, "notificationSlotId");
    // Runs through the plugin's execute rather than on the UI thread; unlike the other show
    // methods, this one creates no views of its own.
    execute(() -> {
      try {
        ensureInitialized(appKey);
        UMAdConfig config = buildConfig(slotId, call);
        UMUnionSdk.getApi().loadNotificationAd(config, new UMUnionApi.AdLoadListener<AdDisplay>() {
          @Override
          public void onSuccess(AdType adType, AdDisplay display) {
            display.setAdCloseListener(type -> notifyAdEvent("notification", "closed", "通知广告已关闭"));
            display.show();
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("type", String.valueOf(adType));
            ret.put("message", "通知广告已展示");
            call.resolve(ret);
          }

          @Override
          public void onFailure(AdType adType, String error) {
            call.reject(error != null ? error : "通知广告加载失败");
          }
        });
      } catch (Exception error) {
        call.reject(error.getMessage() != null ? error.getMessage() : "通知广告请求失败");
      }
    });
  }

  /**
   * The call resolves as soon as show is invoked. The reward outcome therefore reaches JavaScript
   * only as a later "reward" event, never in the call result.
   */
  @PluginMethod
  public void showReward(final PluginCall call) {
    Activity activity = getActivity();
    String appKey = call.getString("appKey", "");
    String slotId = resolveSlotId(call, "rewardSlotId");
    activity.runOnUiThread(() -> {
      try {
        ensureInitialized(appKey);
        UMAdConfig config = buildConfig(slotId, call);
        UMUnionSdk.loadRewardAd(config, new UMUnionApi.AdLoadListener<UMRewardAD>() {
          @Override
          public void onSuccess(AdType adType, UMRewardAD ad) {
            ad.setAdEventListener(new UMUnionApi.RewardAdListener() {
              @Override
              public void onReward(boolean rewarded, Map<String, Object> extra) {
                // Sends whether the reward was verified as one of two fixed messages; the extra
                // map is not forwarded.
                notifyAdEvent("reward", "reward", rewarded ? "激励验证成功" : "激励未验证");
              }

              @Override
              public void onDismissed() {
                notifyAdEvent("reward", "dismissed", "激励广告已关闭");
              }

              @Override
              public void onExposed() {
                notifyAdEvent("reward", "exposed", "激励广告已曝光");
              }

              @Override
              public void onClicked(View view) {
                notifyAdEvent("reward", "clicked", "激励广告已点击");
              }

              @Override
              public void onError(int code, String error) {
                // The SDK error text may be null; notifyAdEvent turns a null into an empty
                // message.
                notifyAdEvent("reward", "error", error);
              }
            });
            ad.show(activity);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("type", String.valueOf(adType));
            ret.put("message", "激励广告已展示");
            call.resolve(ret);
          }

          @Override
          public void onFailure(AdType adType, String error) {
            call.reject(error != null ? error : "激励广告加载失败");
          }
        });
      } catch (Exception error) {
        call.reject(error.getMessage() != null ? error.getMessage() : "激励广告展示失败");
      }
    });
  }

  @PluginMethod
  public void showSplash(final PluginCall call) {
    Activity activity = getActivity();
    String appKey = call.getString("appKey", "");
    String slotId = resolveSlotId(call, "splashSlotId");
    // Defaults to 3500 when the call gives no timeout, and is passed to loadSplashAd as its last
    // argument.
    int timeout = call.getInt("timeout", 3500);
    activity.runOnUiThread(() -> {
      try {
        ensureInitialized(appKey);
        UMAdConfig config = buildConfig(slotId, call);
        UMUnionSdk.loadSplashAd(config, new UMUnionApi.AdLoadListener<UMSplashAD>() {
          @Override
          public void onSuccess(AdType adType, UMSplashAD ad) {
            // The full-screen host is created only after a successful load. On the failure paths,
            // removeSplashContainer returns early when no container exists.
            splashContainer = new FrameLayout(activity);
            activity.addContentView(splashContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            ad.setAdEventListener(new UMUnionApi.SplashAdListener() {
              @Override
              public void onDismissed() {
                // Both dismissal and error remove the overlay before reporting, so the web content
                // underneath is uncovered again.
                removeSplashContainer();
                notifyAdEvent("splash", "dismissed", "开屏广告已关闭");
              }

              @Override
              public void onExposed() {
                notifyAdEvent("splash", "exposed", "开屏广告已曝光");
              }

              @Override
              public void onClicked(View view) {
                notifyAdEvent("splash", "clicked", "开屏广告已点击");
              }

              @Override
              public void onError(int code, String error) {
                removeSplashContainer();
                notifyAdEvent("splash", "error", error);
              }
            });
            ad.show(splashContainer);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("type", String.valueOf(adType));
            ret.put("message", "开屏广告已展示");
            call.resolve(ret);
          }

          @Override
          public void onFailure(AdType adType, String error) {
            removeSplashContainer();
            call.reject(error != null ? error : "开屏广告加载失败");
          }
        }, timeout);
      } catch (Exception error) {
        removeSplashContainer();
        call.reject(error.getMessage() != null ? error.getMessage() : "开屏广告展示失败");
      }
    });
  }

  /**
   * typeName "interstitial" selects interstitialSlotId and loadInterstitialAd; any other value
   * selects floatingBannerSlotId and loadFloatingBannerAd. Events carry typeName as their adType,
   * so a floating banner reports "floating_banner".
   */
  private void showDisplayAd(final PluginCall call, final String typeName) {
    Activity activity = getActivity();
    String appKey = call.getString("appKey", "");
    final String slotId = resolveSlotId(call, typeName.equals("interstitial") ? "interstitialSlotId" : "floatingBannerSlotId");
    activity.runOnUiThread(() -> {
      try {
        ensureInitialized(appKey);
        UMAdConfig config = buildConfig(slotId, call);
        UMUnionApi.AdLoadListener<AdDisplay> listener = new UMUnionApi.AdLoadListener<AdDisplay>() {
          @Override
          public void onSuccess(AdType adType, AdDisplay display) {
            display.setAdCloseListener(type -> notifyAdEvent(typeName, "closed", "广告已关闭"));
            display.setAdEventListener(new UMUnionApi.AdEventListener() {
              @Override
              public void onExposed() {
                notifyAdEvent(typeName, "exposed", "广告已曝光");
              }

              @Override
              public void onClicked(View view) {
                notifyAdEvent(typeName, "clicked", "广告已点击");
              }

              @Override
              public void onError(int code, String error) {
                notifyAdEvent(typeName, "error", error);
              }
            });
            display.show(activity);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("type", String.valueOf(adType));
            ret.put("message", "广告已展示");
            call.resolve(ret);
          }

          @Override
          public void onFailure(AdType adType, String error) {
            call.reject(error != null ? error : "广告加载失败");
          }
        };

        if ("interstitial".equals(typeName)) {
          UMUnionSdk.getApi().loadInterstitialAd(activity, config, listener);
        } else {
          UMUnionSdk.getApi().loadFloatingBannerAd(activity, config, listener);
        }
      } catch (Exception error) {
        call.reject(error.getMessage() != null ? error.getMessage() : "广告展示失败");
      }
    });
  }

  /**
   * Synchronized so concurrent callers do not run the init sequence twice. It skips work only when
   * it is already initialized with the same key. A different key reruns the whole sequence and
   * records the new key. The order is preInit, init, policy grant result, then union SDK init, all
   * with channel "default". An empty key throws IllegalArgumentException, which each caller turns
   * into a rejection.
   */
  private synchronized void ensureInitialized(String appKey) {
    if (TextUtils.isEmpty(appKey)) {
      throw new IllegalArgumentException("请先在后台配置广告 AppKey");
    }
    if (initialized && appKey.equals(initializedAppKey)) {
      return;
    }
    UMConfigure.preInit(getContext(), appKey, "default");
    UMConfigure.init(getContext(), appKey, "default", UMConfigure.DEVICE_TYPE_PHONE, "");
    UMConfigure.submitPolicyGrantResult(getContext(), true);
    UMUnionSdk.init(getContext());
    initialized = true;
    initializedAppKey = appKey;
  }

  /**
   * Throws on an empty slot id, so a show call without any slot configured is rejected before any
   * SDK load. userId and customData are set only when they are non-empty.
   */
  private UMAdConfig buildConfig(String slotId, PluginCall call) {
    if (TextUtils.isEmpty(slotId)) {
      throw new IllegalArgumentException("请先在后台配置对应广告位 SlotId");
    }
    UMAdConfig.Builder builder = new UMAdConfig.Builder().setSlotId(slotId);
    String userId = call.getString("userId", "");
    String customData = call.getString("customData", "");
    if (!TextUtils.isEmpty(userId)) {
      builder.setUserId(userId);
    }
    if (!TextUtils.isEmpty(customData)) {
      builder.setCustomData(customData);
    }
    return builder.build();
  }

  /**
   * A type-specific key wins over the generic "slotId". For example, with slotId "A" and
   * rewardSlotId "B", showReward uses "B" while showSplash falls back to "A". The result is empty
   * when neither key is present.
   */
  private String resolveSlotId(PluginCall call, String key) {
    String slotId = call.getString(key, "");
    if (!TextUtils.isEmpty(slotId)) {
      return slotId;
    }
    return call.getString("slotId", "");
  }

  /**
   * Returns early when no activity or container exists. The posted runnable checks again because
   * an earlier queued removal (onError and onFailure both call this) may already have cleared the
   * field.
   */
  private void removeSplashContainer() {
    Activity activity = getActivity();
    if (activity == null || splashContainer == null) {
      return;
    }
    activity.runOnUiThread(() -> {
      if (splashContainer != null && splashContainer.getParent() instanceof ViewGroup) {
        ((ViewGroup) splashContainer.getParent()).removeView(splashContainer);
      }
      splashContainer = null;
    });
  }

  /**
   * Starts at full width and 96dp tall; applyNativeBannerBounds then overwrites both dimensions
   * and the margins from the call.
   */
  private FrameLayout.LayoutParams buildNativeBannerLayoutParams(PluginCall call) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        dpToPx(96)
    );
    applyNativeBannerBounds(params, call);
    return params;
  }

  /**
   * Uses the call's values as raw pixels with no dp conversion, anchored top-left. Negative x or y
   * clamp to 0, and width 0 or less means full width. For example, x -5, y 200 and no width gives
   * left 0, top 200, full width, height 96 px. An explicit height of 0 or less instead gives
   * dpToPx(96), which is 288 px at density 3.
   */
  private void applyNativeBannerBounds(FrameLayout.LayoutParams params, PluginCall call) {
    int x = call.getInt("x", 0);
    int y = call.getInt("y", 0);
    int width = call.getInt("width", 0);
    int height = call.getInt("height", 96);
    params.gravity = Gravity.LEFT | Gravity.TOP;
    params.leftMargin = Math.max(0, x);
    params.topMargin = Math.max(0, y);
    params.width = width > 0 ? width : FrameLayout.LayoutParams.MATCH_PARENT;
    params.height = height > 0 ? height : dpToPx(96);
  }

  /**
   * The close button is a sibling of the UMNativeLayout inside the outer container, so it sits
   * outside the layout handed to ad.bindView.
   */
  private FrameLayout buildNativeBannerContainer(Activity activity, UMNativeAD ad, PluginCall call) {
    FrameLayout container = new FrameLayout(activity);
    container.setClipToOutline(true);
    container.setBackgroundColor(Color.TRANSPARENT);

    UMNativeLayout nativeLayout = new UMNativeLayout(activity);
    nativeLayout.setBackgroundColor(Color.WHITE);
    nativeLayout.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
    container.addView(nativeLayout, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    ));

    // The image fills 112dp on the left inside the 10dp padding. The text below starts at a 124dp
    // margin, leaving a 12dp gap, and keeps a 38dp right margin clear of the 32dp close button
    // placed 6dp from the edge.
    ImageView iconView = new ImageView(activity);
    iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    iconView.setBackgroundColor(Color.rgb(238, 238, 242));
    FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
        dpToPx(112),
        FrameLayout.LayoutParams.MATCH_PARENT
    );
    iconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    nativeLayout.addView(iconView, iconParams);
    // Prefers the ad's image URL and falls back to its icon URL.
    loadImageInto(iconView, ad.getImageUrl(), ad.getIconUrl());

    TextView titleView = new TextView(activity);
    titleView.setText(TextUtils.isEmpty(ad.getTitle()) ? "广告" : ad.getTitle());
    titleView.setTextColor(Color.rgb(20, 20, 24));
    titleView.setTextSize(15);
    titleView.setMaxLines(1);
    titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
    FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        dpToPx(24)
    );
    titleParams.leftMargin = dpToPx(124);
    titleParams.rightMargin = dpToPx(38);
    // The title spans 16dp to 40dp from the top of the padded area, and the description starts
    // just below it at 42dp.
    titleParams.topMargin = dpToPx(16);
    nativeLayout.addView(titleView, titleParams);

    TextView descView = new TextView(activity);
    descView.setText(TextUtils.isEmpty(ad.getContent()) ? "点击查看详情" : ad.getContent());
    descView.setTextColor(Color.rgb(112, 112, 120));
    descView.setTextSize(12);
    descView.setMaxLines(2);
    FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        dpToPx(38)
    );
    descParams.leftMargin = dpToPx(124);
    descParams.rightMargin = dpToPx(38);
    descParams.topMargin = dpToPx(42);
    nativeLayout.addView(descView, descParams);

    ImageView closeView = new ImageView(activity);
    closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    closeView.setColorFilter(Color.rgb(92, 92, 100));
    closeView.setBackgroundColor(Color.TRANSPARENT);
    FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dpToPx(32), dpToPx(32));
    closeParams.gravity = Gravity.RIGHT | Gravity.TOP;
    closeParams.topMargin = dpToPx(6);
    closeParams.rightMargin = dpToPx(6);
    container.addView(closeView, closeParams);
    // A tap removes and destroys the banner and reports "closed", the same path the SDK close
    // listener uses.
    closeView.setOnClickListener(v -> removeNativeBannerContainer(true));

    // The padded layout and each content view are registered as clickable with the SDK; the close
    // button is left out so a tap on it only dismisses the banner.
    List<View> clickViews = new ArrayList<>();
    clickViews.add(nativeLayout);
    clickViews.add(iconView);
    clickViews.add(titleView);
    clickViews.add(descView);
    ad.bindView(activity, nativeLayout, clickViews);
    return container;
  }

  /**
   * Sends the SDK's exposure, click and error events to JavaScript under the adType
   * "nativeBanner".
   */
  private void bindNativeBanner(Activity activity, FrameLayout container, UMNativeAD ad) {
    ad.setAdEventListener(new UMUnionApi.AdEventListener() {
      @Override
      public void onExposed() {
        notifyAdEvent("nativeBanner", "exposed", "广告已曝光");
      }

      @Override
      public void onClicked(View view) {
        notifyAdEvent("nativeBanner", "clicked", "广告已点击");
      }

      @Override
      public void onError(int code, String error) {
        notifyAdEvent("nativeBanner", "error", error);
      }
    });
  }

  /**
   * Detaches the container, destroys the ad and clears both fields on the UI thread. A closed
   * event follows only when notifyClosed is true. When no banner exists, only that optional event
   * happens. Without an activity it returns without doing anything.
   */
  private void removeNativeBannerContainer(boolean notifyClosed) {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(() -> {
      if (nativeBannerContainer != null && nativeBannerContainer.getParent() instanceof ViewGroup) {
        ((ViewGroup) nativeBannerContainer.getParent()).removeView(nativeBannerContainer);
      }
      if (nativeBannerAd != null) {
        nativeBannerAd.destroy();
      }
      nativeBannerContainer = null;
      nativeBannerAd = null;
      if (notifyClosed) {
        notifyAdEvent("nativeBanner", "closed", "广告已关闭");
      }
    });
  }

  /**
   * Uses the primary URL unless it is empty, then the secondary one, and does nothing when both
   * are empty. The download and decode run on a new thread, and the bitmap is posted back to the
   * view's thread.
   */
  private void loadImageInto(ImageView imageView, String primaryUrl, String secondaryUrl) {
    String url = TextUtils.isEmpty(primaryUrl) ? secondaryUrl : primaryUrl;
    if (TextUtils.isEmpty(url)) {
      return;
    }
    new Thread(() -> {
      try {
        InputStream inputStream = new URL(url).openStream();
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        imageView.post(() -> imageView.setImageBitmap(bitmap));
      } catch (Exception ignored) {
        // Leave a neutral placeholder if the remote creative cannot be loaded.
      }
    }).start();
  }

  /**
   * Scales by screen density and rounds. For example, at density 2.75, 96dp becomes 264 px.
   */
  private int dpToPx(int dp) {
    return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
  }

  /**
   * Every payload has the keys adType, event and message, and a null message is sent as an empty
   * string, so listeners always receive a string.
   */
  private void notifyAdEvent(String adType, String event, String message) {
    JSObject payload = new JSObject();
    payload.put("adType", adType);
    payload.put("event", event);
    payload.put("message", message == null ? "" : message);
    notifyListeners("adEvent", payload);
  }
}
