package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.flutter.BaseActivity;
import com.android.flutter.FlutterApp;
import com.anythink.core.api.AdViewer;

import app.api.AppLog;
import reportserver.ReportServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Dart console: does Flutter's part under Robolectric. It starts FlutterApp and BaseActivity,
 * then runs a script one line at a time and prints every result (see README). Started with
 * {@code mvn -q test -Dtest=DartConsole -Dscript=example/start.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    /** A reply from native code, as Dart receives it. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String error;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            error = errorCode + " " + errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            error = "not implemented";
        }

        @Override
        public String toString() {
            return !answered ? "(no reply)" : error != null ? "error " + error : "= " + value;
        }
    }

    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<Integer, PlatformView> views = new HashMap<>();
    public final StringBuilder out = new StringBuilder();
    public BinaryMessenger messenger;
    private int toastsSeen;

    @Test
    public void script() throws Exception {
        start();
        try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("script")))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                run(line.trim());
                System.out.print(out);
                out.setLength(0);
            }
        }
    }

    /** Starts the launcher activity on the app Robolectric made from the manifest. */
    public void start() {
        messenger = FlutterApp.getInstance().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listener = invocation -> print("<- " + invocation);
        launch(BaseActivity.class, new Intent(FlutterApp.getInstance(), BaseActivity.class));
        settle();
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Runs one script line and returns the reply of a channel call (null for other lines). */
    public Reply run(String line) throws Exception {
        print("> " + line);
        String[] words = line.split(" ", 3);
        Reply reply = null;
        if ("wait".equals(words[0])) {
            passTime(words[1]);
        } else if ("grant".equals(words[0])) {
            shadowOf(FlutterApp.getInstance()).grantPermissions(words[1]);
        } else if ("view".equals(words[0])) {
            String[] rest = words[2].split(" ", 2);
            int id = Integer.parseInt(rest[0]);
            PlatformViewFactory factory = FlutterApp.getInstance().getFlutterEngine().getPlatformViewsController().getRegistry().getFactory(words[1]);
            if (factory == null) {
                print("no view factory " + words[1]);
            } else {
                PlatformView view = factory.create(top(), id, rest.length > 1 ? decode(rest[1]) : null);
                views.put(id, view);
                print("view " + id + ": " + view.getView().getClass().getSimpleName());
            }
        } else if ("back".equals(words[0])) {
            ActivityController<? extends Activity> front = activities.get(activities.size() - 1);
            front.pause().stop();
            passTime(words[1]);
            front.restart().resume();
        } else if ("report".equals(words[0])) {
            ReportServer server = new ReportServer(new File("example/ab_config.json"), null);
            AppLog.setReportUrl(server.start());
            AppLog.flush();
            server.stop();
            print("report server received " + server.events.size() + " events, header " + (server.headers.isEmpty() ? null : server.headers.get(0)));
            for (JSONObject event : server.events) {
                print("  " + event.getString("event") + " " + event.get("params") + " user " + event.get("user_unique_id"));
            }
        } else if ("install".equals(words[0])) {
            install(words[1]);
        } else if ("ad".equals(words[0])) {
            ad(words[1], words.length > 2 ? words[2] : "");
        } else if ("js".equals(words[0])) {
            String[] rest = words[2].split(" ", 2);
            Object channel = shadowOf((WebView) views.get(Integer.parseInt(words[1])).getView()).getJavascriptInterface(rest[0]);
            if (channel == null) {
                print("no JavaScript channel " + rest[0]);
            } else {
                // As the WebView does, reach the annotated method whatever its class's access.
                Method postMessage = channel.getClass().getMethod("postMessage", String.class);
                postMessage.setAccessible(true);
                postMessage.invoke(channel, rest.length > 1 ? rest[1] : "");
            }
        } else {
            reply = call(words[0], words[1], words.length > 2 ? decode(words[2]) : null);
            print(reply.toString());
        }
        settle();
        return reply;
    }

    /** The system installs a package with a launcher screen and broadcasts that it was added. */
    private void install(String packageName) {
        PackageManager packageManager = FlutterApp.getInstance().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(packageManager).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, filter);
        FlutterApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    /** The person in front of a stand-in ad, or the network that serves the ads. */
    private void ad(String action, String arg) throws Exception {
        boolean done;
        switch (action) {
            case "network": AdViewer.setNetworkFirmId(Integer.parseInt(arg)); done = true; break;
            case "click": done = AdViewer.click(); break;
            case "reward": done = AdViewer.reward(); break;
            case "close": done = AdViewer.close(); break;
            case "download": done = AdViewer.downloadStart(arg); break;
            case "downloaded": done = AdViewer.downloadFinish(arg); break;
            case "installed": done = AdViewer.installed(arg); break;
            default: print("unknown ad line"); return;
        }
        if (!done) print("no ad to " + action);
    }

    /** Advances the clock by SECONDS, running what falls due on the main looper. */
    private static void passTime(String seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(seconds) * 1000)));
    }

    /** Calls a method on a channel as Dart would. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.call(channel, method, arguments, reply);
        return reply;
    }

    /** Runs what is due on the main looper, launches started activities and drops finished ones. */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(FlutterApp.getInstance()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(FlutterApp.getInstance().getPackageName())) {
                    // Another app's screen (the installer, an opened app): not run here.
                    print("activity started: " + next.getAction() + " " + (next.getData() != null ? next.getData() : next.getPackage()));
                    continue;
                }
                print("activity started: " + next.getComponent().getShortClassName() + " " + next.getExtras());
                // As Android does: the old screen pauses, the new one comes up, then the old stops.
                ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
                below.pause();
                try {
                    launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                } catch (ClassNotFoundException e) {
                    print("no activity " + next.getComponent());
                }
                below.stop();
                continue;
            }
            if (activities.size() > 1 && top().isFinishing()) {
                print("activity finished: " + top().getClass().getSimpleName());
                ActivityController<? extends Activity> finished = activities.remove(activities.size() - 1);
                finished.pause();
                activities.get(activities.size() - 1).restart().resume();
                finished.stop().destroy();
                continue;
            }
            break;
        }
        List<Toast> toasts = shadowOf(FlutterApp.getInstance()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            print("toast: " + text(toasts.get(toastsSeen).getView()));
        }
    }

    private <T extends Activity> void launch(Class<T> type, Intent intent) {
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    public void print(String text) {
        out.append(text).append('\n');
    }

    /** JSON as Flutter's standard codec gives it: Integer (Long past 32 bits), Double, String, Boolean, null, List, Map. */
    public static Object decode(String json) throws Exception {
        return plain(new JSONTokener(json).nextValue());
    }

    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
