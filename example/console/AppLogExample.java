package console;

import android.app.Activity;
import android.net.Uri;
import android.widget.Button;

import com.android.flutter.BaseActivity;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.api.AppConfig;
import app.api.AppLog;
import reportserver.ReportServer;

/**
 * The analytics library's example: init, user and header, events, pages and views, an upload to
 * the report-server stand-in, then what it received and what the getters return. Started with
 * {@code mvn -q test -Dtest=AppLogExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLogExample {

    @Test
    public void example() throws Exception {
        Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        // Init: one time only; the database name falls back to "applog_stats".
        AppConfig config = new AppConfig("10001", "example");
        AppLog.setLogEnabled(true);
        AppLog.initLogger(activity, config);

        // User and header.
        AppLog.setUserUniqueId("user-42");
        AppLog.setHeaderExtra(new JSONObject().put("vip", true));
        AppLog.addHeaderParams(Collections.singletonMap("city", "Hangzhou"));

        // Events, a page and a tagged view.
        AppLog.onEventV3("play", new JSONObject().put("level", 3));
        AppLog.trackEventName("shop_open");
        AppLog.trackPageStart(activity);
        Button buy = new Button(activity);
        AppLog.setViewTag(buy, "buy_button");
        AppLog.trackViewClick(buy);
        AppLog.setUserProps(new JSONObject().put("age", 30));
        AppLog.handleDeepLink(Uri.parse("app://open?from=push"));

        // Upload to the report server; its reply brings the A/B config.
        ReportServer server = new ReportServer(new File("example/ab_config.json"), null);
        AppLog.setReportUrl(server.start());
        AppLog.flush();
        server.stop();

        System.out.println("server received header " + server.headers.get(0));
        for (JSONObject event : server.events) {
            System.out.println("  " + event.getString("event") + " " + event.get("params"));
        }
        System.out.println("uuid " + AppLog.getUuid() + ", session " + AppLog.getSsid() + ", user " + AppLog.getUserID());
        System.out.println("running " + AppLog.isRunning() + ", db " + AppLog.getConfig().getDbName() + ", url " + AppLog.getRequestUrl());
        System.out.println("A/B config " + AppLog.getAbConfig());
        System.out.println("coins_per_video " + AppLog.getValue("coins_per_video", 0) + ", theme " + AppLog.getTypedValue("theme", "day", String.class));
    }
}
