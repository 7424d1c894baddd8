/*
 * Tests the plugin that Dart reaches over the advert channels, using a console that takes script
 * lines: plugin calls, user actions on the ad ("ad click", "ad close", "ad reward"), clock waits
 * and platform views. heard() drains what native code has sent back to Dart, so each check sees
 * only the calls made since the previous drain. Setup clears the manager, activity manager and
 * plugin singletons, and most tests send initSDK through init() before they start.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.anythink.core.api.AdViewer;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ads.manager.AdManager;
import app.ads.manager.AdActivityManager;
import app.advert.AdvertPlugin;
import console.DartConsole;

@RunWith(RobolectricTestRunner.class)
public class AdvertPluginTest {
    private final DartConsole console = new DartConsole();

    @Before
    public void start() throws Exception {
        Singletons.reset(AdManager.class, AdActivityManager.class, AdvertPlugin.class);
        console.start();
        AdViewer.setNetworkFirmId(0);
    }

    private void init() throws Exception {
        // initSDK with both keys must answer true.
        assertEquals(true, console.run("advert.plugin initSDK {\"key\": \"k\", \"sec\": \"s\"}").value);
    }

    /** What native code sent to Dart since the last look, one call a line. */
    private String heard() {
        String text = console.messenger.invoked.stream().map(Object::toString).collect(Collectors.joining("\n"));
        // Clearing after joining means the next heard() starts from an empty record.
        console.messenger.invoked.clear();
        return text;
    }

    @Test
    public void splashShowsOnItsScreen() throws Exception {
        init();
        console.run("advert.plugin splash {\"id\": \"s1\", \"scene\": \"launch\"}");
        console.run("ad click");
        console.run("ad close");
        // didSuccess carries only the id, while didShow also echoes the scene that was passed in.
        assertEquals("advert.splash.plugin didSuccess {\"id\":\"s1\"}\n"
                + "advert.splash.plugin didShow {\"id\":\"s1\",\"scene\":\"launch\"}\n"
                + "advert.splash.plugin didClick {\"id\":\"s1\"}\n"
                + "advert.splash.plugin didClose {\"id\":\"s1\"}", heard());
        // One activity left shows that closing the splash finished the screen it was shown on.
        assertEquals(1, console.activities.size());
    }

    @Test
    public void tableShowsOverTheActivity() throws Exception {
        init();
        console.run("advert.plugin table {\"id\": \"t1\"}");
        console.run("ad click");
        console.run("ad close");
        // A table ad sends no didSuccess; the first event Dart gets is didShow.
        assertEquals("advert.table.plugin didShow {\"id\":\"t1\"}\n"
                + "advert.table.plugin didClick {\"id\":\"t1\"}\n"
                + "advert.table.plugin didClose {\"id\":\"t1\"}", heard());
    }

    @Test
    public void videoShowsLogsRewardsAndTipsAfterTheDelay() throws Exception {
        init();
        console.run("channel.plugin loadChanel {\"file\": \"example/channel.json\"}");
        // Drains the loadChanel reply so that shown below holds only the video's traffic.
        heard();
        console.run("advert.plugin video {\"id\": \"v1\", \"scene\": \"bonus\", \"tips\": \"Watch it\", \"delaySecond\": 2}");
        String shown = heard();
        assertTrue(shown, shown.contains("advert.video.plugin didShow {\"id\":\"v1\",\"scene\":\"bonus\"}"));
        // ad_code and ad_position echo the id and scene; site_id and soft_id come from the channel
        // file loaded above.
        assertTrue(shown, shown.contains("advert.plugin adLog {\"ad_source\":\"8\",\"ad_type\":\"4\",\"ad_code\":\"v1\",\"ad_position\":\"bonus\",\"site_id\":\"1001\",\"soft_id\":\"22\""));
        assertEquals(0, ShadowToast.shownToastCount());
        console.run("wait 2");
        // The tip toast appears only after delaySecond, here 2, of clock time.
        assertEquals(1, ShadowToast.shownToastCount());
        console.run("ad reward");
        console.run("ad close");
        assertEquals("advert.video.plugin didRewardVerify {\"id\":\"v1\"}\n"
                + "advert.video.plugin didClose {\"id\":\"v1\",\"ecpm\":\"9\"}", heard());
        assertEquals(1, console.activities.size());
    }

    @Test
    public void cachePreloadsTheNextVideo() throws Exception {
        init();
        console.run("advert.plugin cache {\"type\": \"4\", \"id\": \"v2\"}");
        assertTrue(ATRewardVideoAutoAd.isAdReady("v2"));
        console.run("advert.plugin video {\"id\": \"v2\"}");
        // Playing the cached video uses it up, so it is no longer ready.
        assertFalse(ATRewardVideoAutoAd.isAdReady("v2"));
        assertTrue(heard().contains("advert.video.plugin didShow"));
        console.run("ad close");
    }

    @Test
    public void nativeAndBannerViewsLoadTheirAds() throws Exception {
        init();
        console.run("view advert.native.plugin 3 {\"id\": \"n1\", \"width\": 320}");
        console.run("view advert.banner.plugin 4 {\"id\": \"b1\", \"width\": 320, \"height\": 50}");
        console.run("ad close");
        // The express channel name is built from the ad type and the view id: the native view 3
        // gives express_1_3 and the banner view 4 gives express_3_4. Only the banner hears the
        // close.
        assertEquals("advert.express_1_3 didSuccess {\"id\":\"n1\"}\n"
                + "advert.express_3_4 didSuccess {\"id\":\"b1\"}\n"
                + "advert.express_3_4 didClose {\"id\":\"b1\"}", heard());
    }

    @Test
    public void mistakesErrOrDoNothing() throws Exception {
        console.run("advert.plugin initSDK {}");
        console.run("advert.plugin table {\"id\": \"t2\"}");
        // initSDK without keys leaves the SDK uninitialized, so the table ad fails with that
        // error.
        assertTrue(heard().startsWith("advert.table.plugin didError {\"id\":\"t2\",\"message\":\"code:[ 1 ]desc:[ SDK not initialized"));
        assertEquals(true, console.run("advert.plugin splash {\"id\": \"\"}").value);
        assertEquals(true, console.run("advert.plugin cache {\"type\": \"9\", \"id\": \"x\"}").value);
        // An empty splash id and an unknown cache type both answer true but send nothing to Dart
        // and open no screen.
        assertEquals("", heard());
        assertEquals(1, console.activities.size());
        // The keys given later still start the SDK.
        init();
        console.run("advert.plugin table {\"id\": \"t2\"}");
        assertEquals("advert.table.plugin didShow {\"id\":\"t2\"}", heard());
        console.run("ad close");
    }

    @Test
    public void eventsFromAnotherThreadReachDartOnTheMainThread() throws Exception {
        // ChannelPlugin is an inner class, so it is built on the plugin instance.
        AdvertPlugin.ChannelPlugin table = AdvertPlugin.getInstance().new ChannelPlugin("advert.table.plugin");
        Thread sdkThread = new Thread(() -> table.sendEvent("didShow", "{\"id\":\"t3\"}"));
        sdkThread.start();
        sdkThread.join();
        // The event is posted to the main looper, so nothing reaches Dart until that looper runs;
        // join makes sure the thread has sent first.
        assertEquals("", heard());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("advert.table.plugin didShow {\"id\":\"t3\"}", heard());
    }
}
