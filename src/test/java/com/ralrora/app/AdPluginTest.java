/*
 * Drives the ad plug-in through the AppExample harness and checks what the web layer hears and
 * what lands in the activity's content frame. start() runs before each test, so every test works
 * on a freshly launched activity. Call results are read from the list web.call returns, which
 * holds only what was heard during that call. Clicks and closes happen outside any call, so those
 * events are read from web.out instead. Banners are found by their position among the content
 * frame's children, so these helpers depend on the view order the plug-in builds.
 */
package com.ralrora.app;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/**
 * The xhdpi qualifier fixes the density at 2 px per dp, which the expected pixel sizes depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AdPluginTest {

    /**
     * Rejection body for an appKey that is absent or empty; both cases below expect it.
     */
    private static final String NO_APP_KEY = "{\"message\":\"请先在后台配置广告 AppKey\"}";
    /**
     * The native banner's closed event; the tests check that only the close button emits it, and
     * that replacing or hiding the banner does not.
     */
    private static final String CLOSED = "event adEvent {\"adType\":\"nativeBanner\",\"event\":\"closed\",\"message\":\"广告已关闭\"}";

    /**
     * JUnit builds a new test instance for each test, so this harness and its out list start empty
     * every time.
     */
    private final AppExample web = new AppExample();
    private ViewGroup content;

    @Before
    public void start() {
        // The frame the plug-in adds banners and the splash overlay to; tests count its children.
        content = web.start().findViewById(android.R.id.content);
    }

    @Test
    public void initializeResolvesWithAnAppKeyAndRejectsAnEmptyOne() throws Exception {
        assertThat(web.call("AdPlugin.initialize {\"appKey\":\"k\"}"),
            hasItem("resolve AdPlugin.initialize {\"ok\":true,\"message\":\"广告 SDK 已初始化\"}"));
        // An empty appKey string counts as missing, not as a key.
        assertThat(web.call("AdPlugin.initialize {\"appKey\":\"\"}"), hasItem("reject AdPlugin.initialize " + NO_APP_KEY));
    }

    @Test
    public void showInterstitialTakesItsOwnSlotIdElseSlotIdAndNeedsBothKeys() throws Exception {
        // The banner-specific interstitialSlotId is enough by itself, with no slotId.
        List<String> shown = web.call("AdPlugin.showInterstitial {\"appKey\":\"k\",\"interstitialSlotId\":\"i-1\"}");
        assertThat(shown, hasItem("event adEvent {\"adType\":\"interstitial\",\"event\":\"exposed\",\"message\":\"广告已曝光\"}"));
        assertThat(shown, hasItem("resolve AdPlugin.showInterstitial {\"ok\":true,\"type\":\"INTERSTITIAL\",\"message\":\"广告已展示\"}"));
        // An empty interstitialSlotId falls back to the generic slotId.
        assertThat(web.call("AdPlugin.showInterstitial {\"appKey\":\"k\",\"interstitialSlotId\":\"\",\"slotId\":\"s-1\"}"),
            hasItem("resolve AdPlugin.showInterstitial {\"ok\":true,\"type\":\"INTERSTITIAL\",\"message\":\"广告已展示\"}"));
        // With neither slot id the call rejects with the slot message, even though the appKey is
        // present.
        assertThat(web.call("AdPlugin.showInterstitial {\"appKey\":\"k\"}"),
            hasItem("reject AdPlugin.showInterstitial {\"message\":\"请先在后台配置对应广告位 SlotId\"}"));
        // A slotId without an appKey is rejected for the missing key.
        assertThat(web.call("AdPlugin.showInterstitial {\"slotId\":\"s-1\"}"), hasItem("reject AdPlugin.showInterstitial " + NO_APP_KEY));
    }

    @Test
    public void showFloatingBannerTakesItsOwnSlotId() throws Exception {
        List<String> shown = web.call("AdPlugin.showFloatingBanner {\"appKey\":\"k\",\"floatingBannerSlotId\":\"f-1\"}");
        // The event names the ad type in lower snake case, while the resolve reports it in upper
        // case.
        assertThat(shown, hasItem("event adEvent {\"adType\":\"floating_banner\",\"event\":\"exposed\",\"message\":\"广告已曝光\"}"));
        assertThat(shown, hasItem("resolve AdPlugin.showFloatingBanner {\"ok\":true,\"type\":\"FLOATING_BANNER\",\"message\":\"广告已展示\"}"));
    }

    @Test
    public void showNativeBannerAddsTheBannerWithItsBoundsAndFallbackTextsAndReportsClicks() throws Exception {
        List<String> shown = showBanner();
        assertThat(shown, hasItem("resolve AdPlugin.showNativeBanner {\"ok\":true,\"type\":\"NATIVE_BANNER\",\"message\":\"原生横幅广告已展示\"}"));
        assertThat(shown, hasItem("event adEvent {\"adType\":\"nativeBanner\",\"event\":\"exposed\",\"message\":\"广告已曝光\"}"));
        // Negative x clamped to 0, width 0 full width, absent height 96 px.
        assertBounds(banner(), 0, 40, FrameLayout.LayoutParams.MATCH_PARENT, 96);
        // The stub native ad returns null for its title and text, so the plug-in shows its
        // fallback strings.
        assertEquals("广告", title().getText().toString());
        assertEquals("点击查看详情", ((TextView) ((ViewGroup) banner().getChildAt(0)).getChildAt(2)).getText().toString());

        // The title is one of the views bound through bindView, so its click reaches the ad's
        // listener and comes back as a clicked event.
        title().performClick();
        assertThat(web.out, hasItem("event adEvent {\"adType\":\"nativeBanner\",\"event\":\"clicked\",\"message\":\"广告已点击\"}"));
    }

    @Test
    public void closeButtonRemovesTheBannerDestroysItsAdAndEmitsClosed() throws Exception {
        showBanner();
        FrameLayout banner = banner();
        TextView title = title();

        // Child 1 of the banner is the close button. Idling the main looper runs whatever the
        // close posted before the asserts.
        banner.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner.getParent());
        assertThat(web.out, hasItem(CLOSED));
        // The stub's destroy drops the click listeners, so the title no longer reports clicks once
        // the ad is closed.
        title.performClick();
        assertThat(web.out, not(hasItem("event adEvent {\"adType\":\"nativeBanner\",\"event\":\"clicked\",\"message\":\"广告已点击\"}")));
    }

    @Test
    public void aSecondNativeBannerReplacesTheFirstWithoutClosed() throws Exception {
        showBanner();
        FrameLayout first = banner();
        // The second show replaces the first banner rather than stacking it; the content frame
        // keeps one child and no closed event is sent.
        showBanner();

        assertNull(first.getParent());
        assertEquals(1, content.getChildCount());
        assertThat(web.out, not(hasItem(CLOSED)));
    }

    @Test
    public void updateNativeBannerPositionMovesTheBannerAndResolvesWithNone() throws Exception {
        // With no banner showing, the call still resolves with an empty object.
        assertThat(web.call("AdPlugin.updateNativeBannerPosition {\"x\":10}"), hasItem("resolve AdPlugin.updateNativeBannerPosition {}"));
        showBanner();

        // A y of -20 is clamped to 0, and the width of 300 is used as given.
        assertThat(web.call("AdPlugin.updateNativeBannerPosition {\"x\":10,\"y\":-20,\"width\":300,\"height\":0}"),
            hasItem("resolve AdPlugin.updateNativeBannerPosition {}"));
        // Height 0 or less is 96dp, 192 px at xhdpi.
        assertBounds(banner(), 10, 0, 300, 192);
    }

    @Test
    public void hideNativeBannerRemovesItWithoutAnEvent() throws Exception {
        showBanner();
        FrameLayout banner = banner();

        // Hiding detaches the banner silently, unlike the close button.
        assertThat(web.call("AdPlugin.hideNativeBanner {}"), hasItem("resolve AdPlugin.hideNativeBanner {}"));
        assertNull(banner.getParent());
        assertThat(web.out, not(hasItem(CLOSED)));
    }

    @Test
    public void showFloatingIconResolvesWithItsType() throws Exception {
        assertThat(web.call("AdPlugin.showFloatingIcon {\"appKey\":\"k\",\"floatingIconSlotId\":\"fi-1\"}"),
            hasItem("resolve AdPlugin.showFloatingIcon {\"ok\":true,\"type\":\"FLOATING_ICON\",\"message\":\"浮标广告已展示\"}"));
    }

    @Test
    public void showNotificationResolvesFromTheBackground() throws Exception {
        // web.call keeps idling the main looper until a resolve or reject arrives, so a result
        // delivered later still shows up in the returned list.
        assertThat(web.call("AdPlugin.showNotification {\"appKey\":\"k\",\"notificationSlotId\":\"no-1\",\"userId\":\"u\"}"),
            hasItem("resolve AdPlugin.showNotification {\"ok\":true,\"type\":\"NOTIFICATION\",\"message\":\"通知广告已展示\"}"));
    }

    @Test
    public void showRewardEmitsExposedRewardAndDismissed() throws Exception {
        // The stub reward ad grants its reward and dismisses itself inside show, so all three
        // events arrive within this one call.
        List<String> shown = web.call("AdPlugin.showReward {\"appKey\":\"k\",\"rewardSlotId\":\"r-1\"}");
        assertThat(shown, hasItem("event adEvent {\"adType\":\"reward\",\"event\":\"exposed\",\"message\":\"激励广告已曝光\"}"));
        assertThat(shown, hasItem("event adEvent {\"adType\":\"reward\",\"event\":\"reward\",\"message\":\"激励验证成功\"}"));
        assertThat(shown, hasItem("event adEvent {\"adType\":\"reward\",\"event\":\"dismissed\",\"message\":\"激励广告已关闭\"}"));
        assertThat(shown, hasItem("resolve AdPlugin.showReward {\"ok\":true,\"type\":\"REWARD\",\"message\":\"激励广告已展示\"}"));
    }

    @Test
    public void showSplashCoversTheContentUntilDismissed() throws Exception {
        // This goes straight to callPlugin because web.call always idles for five seconds
        // afterwards, which would run past the three-second dismissal before the overlay could be
        // checked.
        web.activity.callPlugin("AdPlugin", "showSplash", new JSObject("{\"appKey\":\"k\",\"splashSlotId\":\"sp-1\"}"));
        assertEquals(1, content.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getChildAt(0).getLayoutParams().height);
        assertThat(web.out, hasItem("event adEvent {\"adType\":\"splash\",\"event\":\"exposed\",\"message\":\"开屏广告已曝光\"}"));

        // Advances the main looper's clock by three seconds, the point at which the splash is
        // expected to remove itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, content.getChildCount());
        assertThat(web.out, hasItem("event adEvent {\"adType\":\"splash\",\"event\":\"dismissed\",\"message\":\"开屏广告已关闭\"}"));
    }

    @Test
    public void showSplashThatFailsToLoadRejectsWithoutAnOverlay() throws Exception {
        // A timeout of 0 makes the load fail, so the call rejects and no overlay is added.
        assertThat(web.call("AdPlugin.showSplash {\"appKey\":\"k\",\"slotId\":\"s-1\",\"timeout\":0}"),
            hasItem("reject AdPlugin.showSplash {\"message\":\"splash load timed out\"}"));
        assertEquals(0, content.getChildCount());
    }

    private List<String> showBanner() throws Exception {
        // A negative x, a zero width and no height are the inputs behind the clamped and default
        // bounds checked above.
        return web.call("AdPlugin.showNativeBanner {\"appKey\":\"k\",\"nativeBannerSlotId\":\"n-1\",\"x\":-5,\"y\":40,\"width\":0}");
    }

    private FrameLayout banner() {
        // The plug-in appends its banner to the content frame, so the newest banner is the last
        // child.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private TextView title() {
        // Child 0 of the banner holds the ad layout; inside it, child 1 is the title and child 2
        // is the text.
        return (TextView) ((ViewGroup) banner().getChildAt(0)).getChildAt(1);
    }

    /**
     * The banner's position is carried in its FrameLayout margins, and its size in the layout
     * width and height.
     */
    private static void assertBounds(FrameLayout banner, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(left, params.leftMargin);
        assertEquals(top, params.topMargin);
        assertEquals(width, params.width);
        assertEquals(height, params.height);
    }
}
