/*
 * Listener told of a saved event with its label, category, code, timestamp and id, and given event
 * names with nullable JSON parameters.
 */
package app.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface EventV3Listener {

    void onEventSaved(@NonNull String eventLabel, @NonNull String category, String code, long timestamp, long whetherMain, String eventId);

    void onEventV3(@NonNull String event, @Nullable JSONObject params);
}
