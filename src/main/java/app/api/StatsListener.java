/*
 * Listener for event callbacks: a recorded event, a send outcome with response code and session
 * id, success flags for JSON and session objects, and key-value changes.
 */
package app.api;

import org.json.JSONObject;

public interface StatsListener {

    void onEventRecorded(String eventTitle, String eventType, String eventName);

    void onEventSent(boolean success, String eventTitle, String eventType, String eventName, String responseCode, String eventId, String sessionId);

    void onJsonReady(boolean success, JSONObject obj);

    void onSessionReady(boolean success, JSONObject obj);

    void onKeyChanged(String key, String value);

}
