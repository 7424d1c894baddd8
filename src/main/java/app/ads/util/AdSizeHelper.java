package app.ads.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.android.flutter.FlutterApp;

import app.ads.model.AdSlotConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class AdSizeHelper {
    private static final String TAG = "AdSizeHelper";
    private static volatile AdSizeHelper instance;
    private AdSlotConfig slotConfig;

    public static AdSizeHelper getInstance() {
        if (instance == null) {
            synchronized (AdSizeHelper.class) {
                if (instance == null) {
                    instance = new AdSizeHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the channel config file (site_id, soft_id, mid) and keeps it; a missing or unreadable
     * file gives a config with null fields.
     */
    public AdSlotConfig loadConfig(String path) {
        AdSlotConfig config;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            config = new AdSlotConfig(json.optString("site_id", null), json.optString("soft_id", null), json.optString("mid", null));
        } catch (Exception e) {
            AdLog.error(TAG, "loadConfig-->" + path + ":" + e);
            config = new AdSlotConfig(null, null, null);
        }
        slotConfig = config;
        return config;
    }

    public AdSlotConfig getSlotConfig() {
        return slotConfig;
    }

    /** The SDK's error code as an int; 0 when it is no number. */
    public int mapErrorCode(String code) {
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private DisplayMetrics metrics() {
        return FlutterApp.getInstance().getContext().getResources().getDisplayMetrics();
    }

    public int dpToPx(float dp) {
        return Math.round(dp * metrics().density);
    }

    /** The screen's width in px. */
    public int getWidth() {
        return metrics().widthPixels;
    }

    /** The screen's height in px. */
    public int getHeight() {
        return metrics().heightPixels;
    }

    public String getPackageName() {
        return FlutterApp.getInstance().getContext().getPackageName();
    }

    /** The app's version name; empty when the package manager doesn't know it. */
    public String getAppVersion() {
        Context context = FlutterApp.getInstance().getContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The text a tip shows: trimmed, and empty for null. */
    public String formatText(String content) {
        return content == null ? "" : content.trim();
    }
}
