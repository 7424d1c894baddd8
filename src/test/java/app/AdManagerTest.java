/*
 * Drives the ad manager singleton under Robolectric: the console starts the app and supplies its
 * top activity, and AdViewer's static calls act out what the user does on the shown ad. Each
 * callback of the inner Listener appends a short word to the shared heard list, so one string
 * comparison checks both which events came and their order. Setup resets the singletons, inits the
 * manager once and empties the list. Tests call idle() after each load and before showing or
 * asserting, so that work queued on the main looper has run.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.AdViewer;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.nativead.api.ATNative;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.splashad.api.ATSplashAd;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ads.callback.BannerNativeListener;
import app.ads.callback.InterstitialListener;
import app.ads.callback.RewardVideoListener;
import app.ads.callback.SplashAdListener;
import app.ads.manager.AdManager;
import app.ads.manager.AdActivityManager;
import app.ads.manager.ApkManager;
import console.DartConsole;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final DartConsole console = new DartConsole();
    /** What the listeners heard, in order. */
    private final List<String> heard = new ArrayList<>();
    /**
     * A new manager for each test, because setup clears the singleton before getInstance.
     */
    private AdManager ads;

    @Before
    public void start() throws Exception {
        // Must come before getInstance below, or that call would return the previous test's
        // manager along with its listener state.
        Singletons.reset(AdManager.class, AdActivityManager.class);
        ApkManager.getInstance().reset();
        console.start();
        ads = AdManager.getInstance();
        // A successful init reports through onShow, so the list must read exactly "[show]" before
        // it is cleared for the test body.
        ads.initWithListener("key", "secret", new Listener());
        AdViewer.setNetworkFirmId(0);
        assertEquals("[show]", heard.toString());
        heard.clear();
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock forward; the download
     * test uses idleFor when it needs delayed tasks to run.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initRunsOnce() {
        // Expects a second init to be refused with an error, not to start the SDK again.
        ads.initWithListener("key", "secret", new Listener());
        assertEquals("[error sdk repeat init]", heard.toString());
    }

    @Test
    public void interstitialLoadsThroughTheAutoPathAndShowsOnce() {
        Activity activity = console.top();
        ads.showInterstitialAd(activity, "i1", new Listener());
        idle();
        // The first ad is still on screen, so this call gets "is showing" instead of a second ad.
        ads.showInterstitialAd(activity, "i1", new Listener());
        assertEquals("[show, error is showing]", heard.toString());
        // Ends the showing ad so the empty-placement call below is checked on its own terms, not
        // refused as a repeat.
        AdViewer.close();
        heard.clear();
        ads.showInterstitialAd(activity, "", new Listener());
        idle();
        assertEquals(1, heard.size());
        // The heard entry is passed as the failure message, so a failing assert prints what
        // actually arrived.
        assertTrue(heard.get(0), heard.get(0).contains("placementId is empty"));
    }

    @Test
    public void rewardVideoRefusesASecondShowWhilePlaying() {
        Activity activity = console.top();
        ads.showRewardVideoAd(activity, "r1", new Listener());
        idle();
        ads.showRewardVideoAd(activity, "r1", new Listener());
        // The reward path reports its start through onVideoMessage with "0", not onShow, so the
        // list reads "video 0" and then the refusal.
        assertEquals("[video 0, error is showing]", heard.toString());
        AdViewer.close();
    }

    @Test
    public void rewardClickAndDownloadAreTracked() throws Exception {
        AdViewer.setNetworkFirmId(8);
        // Puts an APK in the download directory before the ad is shown.
        File old = new File(console.top().getExternalFilesDir(null), ApkManager.qqDownloadDir + "/old.apk");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // Loads and shows in two calls, unlike the auto path, which is why the list later begins
        // with "loaded".
        ads.loadRewardVideoDefault("r2", new Listener());
        idle();
        ads.showLoadedRewardVideo(console.top(), new Listener());
        // With firm id 8 the extra tag is "3"; with firm id 15 further down it is "1".
        assertEquals("3", AdActivityManager.getInstance().getExtraTag());
        AdViewer.click();
        ApkManager apks = ApkManager.getInstance();
        assertFalse(apks.isDownloadDone());
        AdViewer.downloadStart("game");
        // The status moves 1 on download start, 2 on finish and 4 on install.
        assertEquals(1, apks.getStatus());
        AdViewer.downloadFinish("game");
        assertEquals(2, apks.getStatus());
        AdViewer.installed("game");
        assertEquals(4, apks.getStatus());
        // isDownloadDone turns true only once twenty seconds of main-looper time have passed after
        // the install.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(apks.isDownloadDone());
        AdViewer.close();
        // No "reward" appears because the reward callback is never triggered in this test.
        assertEquals("[loaded, show, click, close]", heard.toString());

        AdViewer.setNetworkFirmId(15);
        ads.loadRewardVideoDefault("r3", new Listener());
        idle();
        ads.showLoadedRewardVideo(console.top(), new Listener());
        AdViewer.click();
        // Under firm id 15 the click alone moves the status to -1.
        assertEquals(-1, apks.getStatus());
        assertEquals("1", AdActivityManager.getInstance().getExtraTag());
        AdViewer.close();
    }

    @Test
    public void splashIsCachedUntilClosedOrFailed() {
        ads.loadSplash("s1", "9", new Listener());
        idle();
        ATSplashAd splash = ads.getSplashAd();
        heard.clear();
        // A second load with the same id answers onSuccess at once, with no idle, and hands back
        // the cached splash object.
        ads.loadSplash("s1", "9", new Listener());
        assertEquals("[splash]", heard.toString());
        assertSame(splash, ads.getSplashAd());
        splash.show(console.top(), new android.widget.FrameLayout(console.top()));
        AdViewer.close();
        // Closing the shown splash drops it from the cache, so a later load starts over.
        assertNull(ads.getSplashAd());
    }

    @Test
    public void bannerAndNativeNeedAPlacementAndALiveActivity() {
        List<String> errors = new ArrayList<>();
        BannerNativeListener listener = new BannerNativeListener() {
            public void onBannerLoaded(ATBannerView bannerView) {
            }

            public void onNativeLoaded(ATNative atNative) {
            }

            public void onError(int code, String msg, String adInfo) {
                errors.add(msg + " " + adInfo);
            }

            public void onClose() {
            }
        };
        // The error's adInfo ends with the placement id, empty for these first two calls; the
        // middle part reads 3 for a banner and 1 for a native ad.
        ads.loadBanner(console.top(), "", 320, 50, listener);
        ads.loadNativeAd(console.top(), "", 1, 320, listener);
        Activity finishing = console.top();
        // The finishing activity is rejected even though "n1" is a valid placement.
        finishing.finish();
        ads.loadNativeAd(finishing, "n1", 1, 320, listener);
        assertEquals("[postid is empty 8_3_, postid is empty 8_1_, activity is destroy 8_1_n1]", errors.toString());
    }

    /** Records what each kind of ad listener hears. */
    private class Listener implements InterstitialListener, RewardVideoListener, SplashAdListener {
        /**
         * Only the message is recorded; the code and adInfo are dropped, so tests compare messages
         * alone.
         */
        public void onError(int code, String msg, String adInfo) {
            heard.add("error " + msg);
        }

        public void onShow() {
            heard.add("show");
        }

        public void onInterstitialLoaded(ATInterstitial atInterstitial) {
            heard.add("loaded");
        }

        public void onRewardVideoLoaded(ATRewardVideoAd rewardVideoAd) {
            heard.add("loaded");
        }

        public void onSuccess(ATSplashAd splashAd) {
            heard.add("splash");
        }

        public void onClick() {
            heard.add("click");
        }

        public void onClose() {
            heard.add("close");
        }

        public void onRewardVerify() {
            heard.add("reward");
        }

        public void onVideoMessage(String message) {
            heard.add("video " + message);
        }

        public void onTimeOut() {
            heard.add("timeout");
        }
    }
}
