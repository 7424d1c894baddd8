package app.ads.util;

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
}
