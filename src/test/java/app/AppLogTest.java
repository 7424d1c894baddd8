package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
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
import app.applog.core.AppLogInstance;
import console.DartConsole;
import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    private final AppLogInstance log = new AppLogInstance();
    private final AppConfig config = new AppConfig("10001", "test");
    private final List<String> errors = new ArrayList<>();
    private ReportServer server;

    @Before
    public void init() throws Exception {
        config.setDbName("test_" + System.nanoTime());
        config.setErrorCallback((code, throwable) -> errors.add(code));
        log.initLogger(FlutterApp.getInstance(), config);
        File ab = File.createTempFile("ab_config", ".json");
        Files.write(ab.toPath(), "{\"coins\": 50}".getBytes());
        server = new ReportServer(ab, "secret-1");
        log.setReportUrl(server.start());
    }

    @After
    public void stop() {
        server.stop();
    }

    private String stored() {
        return log.getEngine().events().stream().map(e -> e.optString("event") + e.optJSONObject("params"))
                .collect(Collectors.joining(","));
    }

    @Test
    public void bytePluginRecordsRegisterAndLoginThroughAppLog() throws Exception {
        AppLog.initialized = false;
        AppLog.clearEvents();
        DartConsole console = new DartConsole();
        console.start();
        console.run("byte.plugin initSDK {\"appid\": \"175123\", \"appChannel\": \"huawei\"}");
        assertNull(console.run("byte.plugin initSDK {\"appid\": \"999\", \"appChannel\": \"x\"}").value);
        console.run("byte.plugin register");
        console.run("byte.plugin login {\"uid\": \"u-1\"}");
        AppLog.setReportUrl(log.getRequestUrl());
        AppLog.flush();
        assertEquals("[$launch, register, log_in]", server.events.stream().map(e -> e.optString("event")).collect(Collectors.toList()).toString());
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
        assertEquals("applog_stats", first.getDbName());
        assertEquals("1", AppLog.getAppId());
        assertTrue(AppLog.isRunning());
    }

    @Test
    public void eventsAreStoredAndListenersTold() throws Exception {
        List<String> heard = new ArrayList<>();
        log.addEventV3Listener(new EventV3Listener() {
            public void onEventSaved(String label, String category, String code, long timestamp, long main, String id) {
                heard.add("saved " + label);
            }

            public void onEventV3(String event, JSONObject params) {
                heard.add("v3 " + event);
            }
        });
        log.addEventCallback(new EventCallback() {
            public void onEventSimple(long id, String name) {
            }

            public void onEventDelayed(long id, String name, JSONObject event) {
                heard.add("delayed " + name);
            }

            public void onEvent(long id, String name, JSONObject event) {
                heard.add("event " + name);
            }
        });
        log.setUserUniqueId("u-2");
        log.onEventV3("play", new JSONObject().put("level", 3));
        log.trackDelayed("game", "quit", "menu", 5, 1000, null);
        assertEquals("[v3 play, saved play, event play, v3 quit, saved quit, delayed quit]", heard.toString());
        JSONObject play = log.getEngine().events().get(1);
        assertEquals("u-2", play.getString("user_unique_id"));
        assertEquals(log.getSsid(), play.getString("session_id"));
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
        assertEquals("kept{\"a\":1},$page{\"phone\":\"138\",\"a\":1}", stored());
    }

    @Test
    public void pagesAreTrackedOnResumeUnlessIgnored() throws Exception {
        log.clearEvents();
        log.setParamsEntity(page -> new JSONObject(Collections.singletonMap("from", "test")));
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        log.ignoreClasses(BaseActivity.class);
        controller.pause().resume();
        Button button = new Button(controller.get());
        log.setViewTag(button, "buy");
        log.trackViewClick(button);
        assertEquals("$page{\"page\":\"com.android.flutter.BaseActivity\",\"title\":\"App\",\"from\":\"test\"},"
                + "$click{\"view_tag\":\"buy\",\"view\":\"Button\"}", stored());
    }

    @Test
    public void identityAndHeader() throws Exception {
        assertEquals(log.getUuid(), new AppLogInstance() {{ initContext(FlutterApp.getInstance()); }}.getUuid());
        log.setDeviceId("d-1");
        log.setHeader(new JSONObject().put("vip", true));
        log.addHeaderParams(Collections.singletonMap("city", "Hangzhou"));
        log.setParamsProvider(() -> Collections.singletonMap("extra", "e"));
        JSONObject header = log.getHeader();
        assertEquals("10001 test d-1 true Hangzhou e", header.get("app_id") + " " + header.get("channel") + " " + header.get("device_id")
                + " " + header.get("vip") + " " + header.get("city") + " " + header.get("extra"));
        String ssid = log.getSsid();
        log.resetSession();
        assertNotEquals(ssid, log.getSsid());
    }

    @Test
    public void uploadSendsEncryptedAndKeepsAbConfig() throws Exception {
        log.initWithParams(FlutterApp.getInstance(), params("app_id", "10002", "db_name", config.getDbName()), true, null);
        log.setSecretKey("secret-1");
        log.onEventV3("buy", null);
        log.flush();
        assertEquals("[$launch, $launch, buy]", server.events.stream().map(e -> e.optString("event")).collect(Collectors.toList()).toString());
        assertEquals("", stored());
        assertEquals(Integer.valueOf(50), log.getValue("coins", 0));
        assertEquals("none", log.getTypedValue("coins", "none", String.class));
        config.setAbEnabled(false);
        log.initLogger(FlutterApp.getInstance(), config);
        assertEquals(Integer.valueOf(0), log.getValue("coins", 0));
    }

    @Test
    public void failedUploadKeepsEventsAndTellsTheErrorCallback() {
        log.setReportUrl("http://127.0.0.1:1/none");
        log.onEventV3("buy", null);
        log.flush();
        assertEquals("[upload_failed]", errors.toString());
        assertEquals("$launch{},buy{}", stored());
    }

    @Test
    public void nothingGoesOutWhileUploadsAreOffOrUserUnauthorized() {
        log.setUploadEnabled(false);
        log.flush();
        log.setUploadEnabled(true);
        log.setPrivacyFlag(true, "imei");
        log.flush();
        assertTrue(server.events.isEmpty());
        log.setPrivacyFlag(false, "imei");
        log.flush();
        assertEquals(1, server.events.size());
    }

    @Test
    public void deepLinkIsRecorded() {
        log.clearEvents();
        log.handleDeepLink(Uri.parse("app://open?from=push"));
        assertEquals("$deeplink{\"url\":\"app:\\/\\/open?from=push\",\"from\":\"push\"}", stored());
    }

    private static Map<String, String> params(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
