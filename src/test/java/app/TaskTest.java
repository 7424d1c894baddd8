/*
 * Walks the task that Dart drives through task.method queryStatus. Event 0 answers the status and
 * starts a new task, event 1 only answers it, and event 2 plays the ad when it is given an id and
 * otherwise takes the next step: starting the installer, then opening the app. The status rises
 * from 0 to 3 as the ad is watched and its app downloaded, installed and kept open for twenty
 * seconds. watchAndDownload plays the ad through to a finished download.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.anythink.core.api.AdViewer;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ads.manager.AdManager;
import app.ads.manager.AdActivityManager;
import app.ads.manager.ApkManager;
import app.ads.model.AdParams;
import app.plugin.TaskPlugin;
import console.DartConsole;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private final DartConsole console = new DartConsole();

    @Before
    public void start() throws Exception {
        // TaskPlugin is cleared too, so no status carries over from another test.
        Singletons.reset(TaskPlugin.class, AdManager.class, AdActivityManager.class);
        ApkManager.getInstance().reset();
        console.start();
        AdViewer.setNetworkFirmId(0);
        // The ad SDK has to be started before event 2 can play an ad.
        console.run("advert.plugin initSDK {\"key\": \"k\", \"sec\": \"s\"}");
    }

    private String status() throws Exception {
        return (String) console.run("task.method queryStatus {\"event\": 1}").value;
    }

    /** Event 2 with an ad id: the ad shows and is clicked, its app downloads, and it closes. */
    private void watchAndDownload(String app) throws Exception {
        // Event 0 answers "0" even after a task has moved on, so each call here begins a new task.
        assertEquals("{\"status\":\"0\"}", console.run("task.method queryStatus {\"event\": 0}").value);
        // The tips string later appears in the console output as a toast.
        console.run("task.method queryStatus {\"event\": 2, \"id\": \"p1\", \"scene\": \"task\", \"tips\": \"Play it\"}");
        console.run("ad click");
        console.run("ad download " + app);
        console.run("ad downloaded " + app);
        console.run("ad close");
    }

    private String events() {
        return console.messenger.invoked.stream().filter(i -> i.channel.equals("task.method"))
                .map(i -> String.valueOf(i.arguments)).collect(Collectors.joining(","));
    }

    @Test
    public void wholeTaskDownloadsInstallsAndOpensTheApp() throws Exception {
        watchAndDownload("Castle");
        assertTrue(console.out.toString().contains("toast: Play it"));
        // A finished download plus a closed ad gives status 1.
        assertEquals("{\"status\":\"1\"}", status());
        console.run("task.method queryStatus {\"event\": 2}");
        // Without an id, event 2 opens the downloaded APK in the installer through a content URI.
        assertTrue(console.out.toString().contains("activity started: android.intent.action.VIEW content://com.android.fileprovider/apk/Download/Castle.apk"));
        console.run("install com.castle.game");
        // Installing the package moves the status to 2, and event 2 below then launches the app.
        assertEquals("{\"status\":\"2\"}", status());
        console.run("task.method queryStatus {\"event\": 2}");
        assertTrue(console.out.toString().contains("activity started: android.intent.action.MAIN com.castle.game"));
        console.run("back 20");
        assertEquals("{\"status\":\"3\"}", status());
        // Dart receives these arguments, in this order, on task.method over the whole task.
        assertEquals("9,10,12", events());
        // Any other event value answers an error.
        assertEquals("error 0 unknown 'event'", console.run("task.method queryStatus {\"event\": 5}").toString());
    }

    @Test
    public void openedAppCountsOnlyAfterTwentySeconds() throws Exception {
        watchAndDownload("Castle");
        console.run("task.method queryStatus {\"event\": 2}");
        console.run("install com.castle.game");
        console.run("back 19.5");
        // Coming back after 19.5 seconds is too soon; 20 seconds is enough.
        assertEquals("{\"status\":\"2\"}", status());
        console.run("back 20");
        assertEquals("{\"status\":\"3\"}", status());
        // Done is latched until the task is reset.
        console.run("back 1");
        assertEquals("{\"status\":\"3\"}", status());
    }

    @Test
    public void installDoneWithNoFileLeftSkips() throws Exception {
        // Type "1": the SDK reports the app installed, no package was seen.
        watchAndDownload("Castle");
        console.run("ad installed Castle");
        assertEquals("{\"status\":\"3\"}", status());

        // Type "3": skipped only once the network's APK is gone too.
        AdViewer.setNetworkFirmId(8);
        watchAndDownload("Tower");
        // With firm id 8 the download is of type "3", so the status stops at 1.
        assertEquals("{\"status\":\"1\"}", status());
        ApkManager.getInstance().setInstallDone(true);
        // An install reported as done is not enough while the APK file is still there.
        assertEquals("{\"status\":\"1\"}", status());
        assertTrue(ApkManager.getInstance().findFileByType("3").delete());
        // Only after the file is deleted does the task count as done.
        assertEquals("{\"status\":\"3\"}", status());
    }

    @Test
    public void resetForgetsTheInstalledCachedFile() throws Exception {
        watchAndDownload("Castle");
        console.run("task.method queryStatus {\"event\": 2}");
        watchAndDownload("Tower");
        console.run("install com.tower.game");
        // The event 0 at the start of the second task forgot the Castle install step, so
        // installing the Tower package before its installer was started leaves the status at 1.
        assertEquals("{\"status\":\"1\"}", status());
    }

    @Test
    public void closeWithNoAdPlayedLeavesStatusZero() throws Exception {
        console.run("task.method queryStatus {\"event\": 2, \"id\": \"p1\", \"scene\": \"task\"}");
        // Reports the reward with the default ecpm before any click or download.
        AdActivityManager.getInstance().getListener().onRewardInfo(new AdParams(null, AdActivityManager.DEFAULT_ECPM));
        assertEquals("{\"status\":\"0\"}", status());
        // Closes the ad that is still open.
        AdViewer.close();
    }
}
