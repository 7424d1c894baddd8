package app.api;

import org.json.JSONObject;

/**
 * Decides which events are stored.
 */
public interface EventFilter {
    /** False drops the event. */
    boolean isAllowed(String eventName, JSONObject params);
}
