package app.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Listener for saved events and for onEventV3 calls.
 */
public interface EventV3Listener {

    /**
     * whetherMain is a long, not a boolean.
     */
    void onEventSaved(@NonNull String eventLable, @NonNull String category, String code, long timestamp, long whetherMain, String certainId);

    void onEventV3(@NonNull String event_v3, @Nullable JSONObject params);
}
