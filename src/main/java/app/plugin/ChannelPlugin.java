/*
 * Answers "loadChanel" on "channel.plugin" by loading an AdSlotConfig from the "file" path and
 * returning three of its values as a JSON string; other methods get null.
 */
package app.plugin;

import androidx.annotation.NonNull;

import app.ads.model.AdSlotConfig;
import app.ads.util.AdLog;
import app.ads.util.AdSizeHelper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ChannelPlugin extends BasePlugin {
    private static final String CHANNEL_NAME = "channel.plugin";

    public void attachToEngine(FlutterEngine flutterEngine) {
        attachEngine(flutterEngine, CHANNEL_NAME);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("loadChanel".equals(call.method)) {
            if (result != null) {
                // A missing "file" argument reaches loadConfig as "".
                final String path = getStringArgument(call, "file");
                AdSlotConfig config = AdSizeHelper.getInstance().loadConfig(path);
                // Built by concatenation, with each value wrapped in quotes, so every field is a
                // string: posId 12, adType 3 and extra "a" give
                // {"site_id":"12","soft_id":"3","mid":"a"}.
                String json = "{"
                        + "\"site_id\":\"" + config.getPosId() + "\","
                        + "\"soft_id\":\"" + config.getAdType() + "\","
                        + "\"mid\":\"" + config.getExtra() + "\""
                        + "}";
                AdLog.log(TAG, "onMethodCall2:invokeMethod-->channelJson:" + json);
                result.success(json);
            }
        } else if (result != null) {
            result.success(null);
        }
    }
}
