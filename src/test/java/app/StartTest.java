/*
 * Checks what app start sets up and answers through the console: handlers for each method channel
 * and factories for each platform view, the channel-config loader, the device id call that needs
 * the phone-state permission, and the failure message a payment auth call reports back when the
 * paying app is absent.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.flutter.FlutterApp;


import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import console.DartConsole;
import org.robolectric.RobolectricTestRunner;

import app.ads.util.AdSizeHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final DartConsole console = new DartConsole();

    @Before
    public void start() {
        console.start();
    }

    @Test
    public void startRegistersEveryChannel() {
        for (String channel : new String[]{"channel.plugin", "imei.plugin", "alipay.plugin", "mq.plugin", "advert.plugin", "task.method", "byte.plugin"}) {
            // The channel name is the failure message, so a failing check says which channel is
            // missing.
            assertTrue(channel, console.messenger.hasHandler(channel));
        }
        for (String view : new String[]{"web.plugin", "advert.native.plugin", "advert.banner.plugin"}) {
            // Platform views are registered as factories on the engine, not as channel handlers.
            assertTrue(view, FlutterApp.getInstance().getFlutterEngine().getPlatformViewsController().getRegistry().getFactory(view) != null);
        }
    }

    @Test
    public void loadChanelAnswersTheConfigAndKeepsIt() throws Exception {
        File file = File.createTempFile("channel", ".json");
        Files.write(file.toPath(), "{\"site_id\":\"5\",\"soft_id\":\"6\",\"mid\":\"7\"}".getBytes());
        Map<String, Object> args = Collections.singletonMap("file", file.getPath());
        assertEquals("{\"site_id\":\"5\",\"soft_id\":\"6\",\"mid\":\"7\"}", console.call("channel.plugin", "loadChanel", args).value);
        // The loaded site_id is also kept and becomes the slot config's pos id.
        assertEquals("5", AdSizeHelper.getInstance().getSlotConfig().getPosId());

        args = Collections.singletonMap("file", file.getPath() + ".missing");
        // With no file, each key answers the string "null", not a JSON null.
        assertEquals("{\"site_id\":\"null\",\"soft_id\":\"null\",\"mid\":\"null\"}", console.call("channel.plugin", "loadChanel", args).value);
    }

    @Test
    public void getImeiNeedsThePermission() {
        Context context = FlutterApp.getInstance();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("8675309");
        // Without READ_PHONE_STATE granted, the call answers null even though the device has an
        // id.
        assertNull(console.call("imei.plugin", "getImei", null).value);
        shadowOf(FlutterApp.getInstance()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("8675309", console.call("imei.plugin", "getImei", null).value);
        // An unknown method answers an empty string, not an error.
        assertEquals("", console.call("imei.plugin", "other", null).value);
    }

    @Test
    public void alipayAuthFailsWithoutTheAlipayApp() throws Exception {
        // Moves the clock four seconds past start before the auth call.
        console.run("wait 4");
        console.call("alipay.plugin", "auth", Collections.singletonMap("appid", "2021"));
        // Gives the failure one second to be posted back to Dart before the last message is read.
        console.run("wait 1");
        // The SDK's "Alipay is not installed or its signature is wrong", not its 3 s refusal.
        assertEquals("alipay.plugin authFailed 支付宝未安装或签名错误", console.messenger.invoked.get(console.messenger.invoked.size() - 1).toString());
    }
}
