/*
 * Tests the event logger against a local ReportServer that serves an A/B config with coins set to
 * 50. Each test gets its own database name from the nano clock, so events stored by one test never
 * appear in another's. Error-callback codes are gathered in errors. stored() prints what is still
 * in the engine's store as the event name followed by its params, so a successful upload shows up
 * as an empty string. The static AppLog tests first reset its initialized flag.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.android.flutter.BaseActivity;
import com.android.flutter.FlutterApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.api.AppConfig;
import app.api.AppLog;
import app.api.EventCallback;
import app.api.EventV3Listener;
import app.api.StatsListener;
import app.applog.core.AppLogInstance;
import console.DartConsole;
import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    /**
     * The instance most tests use, started in init() against the server.
     */
    private final AppLogInstance log = new AppLogInstance();
    private final AppConfig config = new AppConfig("10001", "test");
    private final List<String> errors = new ArrayList<>();
    private ReportServer server;

    @Before
    public void init() throws Exception {
        // A fresh database for each test keeps events and the device id from leaking between
        // tests.
        config.setDbName("test_" + System.nanoTime());
        // Only the code is kept, for example "upload_failed" when the server can't be reached.
        config.setErrorCallback((code, throwable) -> errors.add(code));
        log.initLogger(FlutterApp.getInstance(), config);
        // The server reads this file to serve the A/B config that getValue later returns.
        File ab = File.createTempFile("ab_config", ".json");
        Files.write(ab.toPath(), "{\"coins\": 50}".getBytes());
        // The same secret that the encrypted-upload test gives the logger.
        server = new ReportServer(ab, "secret-1");
        log.setReportUrl(server.start());
    }

    @After
    public void stop() {
        server.stop();
    }

    private String stored() {
        // For example, an event "kept" with params {"a":1} prints as kept{"a":1}.
        return log.getEngine().events().stream().map(e -> e.optString("event") + e.optJSONObject("params"))
                .collect(Collectors.joining(","));
    }

    @Test
    public void bytePluginRecordsRegisterAndLoginThroughAppLog() throws Exception {
        // Clearing the static flag lets this test's init run even if an earlier test has already
        // started AppLog.
        AppLog.initialized = false;
        AppLog.clearEvents();
        DartConsole console = new DartConsole();
        console.start();
        console.run("byte.plugin initSDK {\"appid\": \"175123\", \"appChannel\": \"huawei\"}");
        // A second initSDK is ignored: the header below still carries app id 175123.
        console.run("byte.plugin initSDK {\"appid\": \"999\", \"appChannel\": \"x\"}");
        console.run("byte.plugin register");
        console.run("byte.plugin login {\"uid\": \"u-1\"}");
        // The static AppLog has no server of its own, so it is pointed at the one this test
        // started.
        AppLog.setReportUrl(log.getRequestUrl());
        AppLog.flush();
        assertEquals("[$launch, register, log_in]", server.events.stream().map(e -> e.optString("event")).collect(Collectors.toList()).toString());
        // register sends "wechat" as its method even though the script passed none.
        assertEquals("wechat", server.events.get(1).getJSONObject("params").getString("method"));
        assertEquals("175123", server.headers.get(0).getString("app_id"));
        assertEquals("u-1", server.headers.get(0).getString("user_unique_id"));
    }

    @Test
    public void initOnceWithTheDefaultDatabaseName() {
        AppLog.initialized = false;
        AppConfig first = new AppConfig("1", "a");
        AppLog.initLogger(FlutterApp.getInstance(), first);
        AppLog.initWithActivity(FlutterApp.getInstance(), new AppConfig("2", "b"), null);
        AppLog.initWithParams(FlutterApp.getInstance(), params("app_id", "3"), false, null);
        // Only the first init counts, and a config with no name gets the default database name.
        assertEquals("applog_stats", first.getDbName());
        assertEquals("1", AppLog.getAppId());
        assertTrue(AppLog.isRunning());
    }

    @Test
    public void listenersHearSessionsEventsKeysAndReplies() throws Exception {
        List<String> heard = new ArrayList<>();
        // A new instance, so the listeners are added before init and can hear the $launch and the
        // session.
        AppLogInstance fresh = new AppLogInstance();
        fresh.addStatsListener(new StatsListener() {
            public void onEventRecorded(String title, String type, String name) {
            }

            public void onEventSent(boolean success, String title, String type, String name, String code, String id, String session) {
            }

            public void onJsonReady(boolean success, JSONObject obj) {
                heard.add("json " + success + " " + obj.optString("message"));
            }

            public void onSessionReady(boolean success, JSONObject obj) {
                heard.add("session " + obj.optString("session_id").equals(fresh.getSsid()));
            }

            public void onKeyChanged(String key, String value) {
                heard.add("key " + key + "=" + value);
            }
        });
        fresh.addEventV3Listener(new EventV3Listener() {
            public void onEventSaved(String label, String category, String code, long timestamp, long main, String id) {
                heard.add("saved " + label);
            }

            public void onEventV3(String event, JSONObject params) {
                heard.add("v3 " + event);
            }
        });
        fresh.addEventCallback(new EventCallback() {
            public void onEventSimple(long id, String name) {
                heard.add("simple " + name);
            }

            public void onEventDelayed(long id, String name, JSONObject event) {
                heard.add("delayed " + name);
            }

            public void onEvent(long id, String name, JSONObject event) {
                heard.add("event " + name);
            }
        });
        fresh.initLogger(FlutterApp.getInstance(), config);
        fresh.setUserUniqueId("u-2");
        // Setting the same id twice gives only one key change in the list below.
        fresh.setUserUniqueId("u-2");
        fresh.onEventV3("play", new JSONObject().put("level", 3));
        fresh.onEvent("legacy_evt", null);
        fresh.trackDelayed("game", "quit", "menu", 5, 1000, null);
        fresh.setReportUrl(log.getRequestUrl());
        fresh.flush();
        // Expected order: the session comes first; onEventV3 calls (and $launch) reach v3, then
        // saved; play goes to onEvent while $launch and legacy_evt go to onEventSimple; the
        // delayed quit is saved and then reported as delayed; the upload reply comes last.
        assertEquals("[session true, v3 $launch, saved $launch, simple $launch, key user_unique_id=u-2, v3 play, saved play, event play,"
                + " saved legacy_evt, simple legacy_evt, saved quit, delayed quit, json true success]", heard.toString());
    }

    @Test
    public void delayedEventsKeepTheSession() {
        String ssid = log.getSsid();
        log.trackDelayed("game", "quit", "menu", 5, 1000, null);
        log.trackDelayedEvent("10001", "old", "game", 5, 1000);
        log.onEventV3("next", null);
        // Neither kind of delayed call starts a new session.
        assertEquals(ssid, log.getSsid());
    }

    @Test
    public void blockedEventsAndFieldsFilterAndInterceptor() throws Exception {
        log.clearEvents();
        log.setBlockedEvents(new String[]{"spam"});
        log.setBlockedFields(Collections.singletonList("phone"), true);
        log.setFilter((name, params) -> !name.equals("noise"));
        log.setInterceptor((name, params) -> name.equals("drop") ? null : params);
        JSONObject params = new JSONObject().put("phone", "138").put("a", 1);
        for (String name : new String[]{"spam", "noise", "drop", "kept", "$page"}) {
            log.onEventV3(name, params);
        }
        // spam is blocked, noise fails the filter and drop is nulled by the interceptor; kept
        // loses the blocked phone field, while $page keeps it.
        assertEquals("kept{\"a\":1},$page{\"phone\":\"138\",\"a\":1}", stored());
    }

    @Test
    public void pagesAreTrackedOnResumeUnlessIgnored() throws Exception {
        log.clearEvents();
        // Adds a "from" param to each page event.
        log.setParamsEntity(page -> new JSONObject(Collections.singletonMap("from", "test")));
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        // Ignoring the class after setup leaves only setup's resume recorded; the pause and resume
        // below add no second $page.
        log.ignoreClasses(BaseActivity.class);
        controller.pause().resume();
        Button button = new Button(controller.get());
        // The tag set here becomes the click's view_tag param.
        log.setViewTag(button, "buy");
        log.trackViewClick(button);
        assertEquals("$page{\"page\":\"com.android.flutter.BaseActivity\",\"title\":\"App\",\"from\":\"test\"},"
                + "$click{\"view_tag\":\"buy\",\"view\":\"Button\"}", stored());
    }

    @Test
    public void aClickOnAViewMadeInCodeIsRecorded() {
        log.clearEvents();
        Button button = new Button(FlutterApp.getInstance());
        button.setId(View.generateViewId());
        log.trackViewClick(button);
        // A view made in code with no tag records only its class name.
        assertEquals("$click{\"view\":\"Button\"}", stored());
    }

    @Test
    public void theDeviceIdOutlivesARestart() {
        log.setDeviceId("d-1");
        AppLogInstance restarted = new AppLogInstance();
        // Same config and therefore the same database, so the new instance reads back the stored
        // device id.
        restarted.initLogger(FlutterApp.getInstance(), config);
        assertEquals("d-1", restarted.getHeader().optString("device_id"));
    }

    @Test
    public void uploadSendsEncryptedAndKeepsAbConfig() throws Exception {
        log.initWithParams(FlutterApp.getInstance(), params("app_id", "10002", "db_name", config.getDbName()), true, null);
        log.setSecretKey("secret-1");
        log.onEventV3("buy", null);
        log.flush();
        // Both inits sent a $launch, so two arrive before buy, and the upload empties the store.
        assertEquals("[$launch, $launch, buy]", server.events.stream().map(e -> e.optString("event")).collect(Collectors.toList()).toString());
        assertEquals("", stored());
        assertEquals(Integer.valueOf(50), log.getValue("coins", 0));
        // The stored value is an Integer, so asking for a String returns the default.
        assertEquals("none", log.getTypedValue("coins", "none", String.class));
        config.setAbEnabled(false);
        // Re-initing with A/B turned off makes getValue fall back to the default 0.
        log.initLogger(FlutterApp.getInstance(), config);
        assertEquals(Integer.valueOf(0), log.getValue("coins", 0));
    }

    @Test
    public void failedUploadKeepsEventsAndTellsTheErrorCallback() {
        // Port 1 refuses the connection, so flush fails.
        log.setReportUrl("http://127.0.0.1:1/none");
        log.onEventV3("buy", null);
        log.flush();
        assertEquals("[upload_failed]", errors.toString());
        // The failed upload leaves both events in the store.
        assertEquals("$launch{},buy{}", stored());
    }

    @Test
    public void nothingGoesOutWhileUploadsAreOffAndAPrivateFieldStaysBehind() {
        log.setUploadEnabled(false);
        log.flush();
        assertTrue(server.events.isEmpty());
        log.setUploadEnabled(true);
        log.setPrivacyFlag(true, "user_unique_id");
        log.flush();
        assertEquals(1, server.events.size());
        // The privacy flag keeps user_unique_id out of both the header and the event sent.
        assertFalse(server.headers.get(0).has("user_unique_id") || server.events.get(0).has("user_unique_id"));
    }

    @Test
    public void deepLinkIsRecorded() {
        log.clearEvents();
        log.handleDeepLink(Uri.parse("app://open?from=push"));
        // The full url is kept, and each query pair becomes its own param; JSONObject escapes the
        // slashes.
        assertEquals("$deeplink{\"url\":\"app:\\/\\/open?from=push\",\"from\":\"push\"}", stored());
    }

    private static Map<String, String> params(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Reads key/value pairs, so it expects an even count of arguments.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
