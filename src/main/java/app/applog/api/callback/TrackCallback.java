package app.applog.api.callback;

import org.json.JSONObject;

/**
 * Told how an event sent at once went.
 */
public interface TrackCallback {
    void onSuccess(JSONObject event);

    void onFailure(JSONObject event, String reason);
}
