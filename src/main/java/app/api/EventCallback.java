/*
 * Callback for event notifications; each method receives a long id and a name, and two also
 * receive the event JSON.
 */
package app.api;

import org.json.JSONObject;

public interface EventCallback {

    void onEventSimple(long id, String name);

    void onEventDelayed(long id, String name, JSONObject event);

    void onEvent(long id, String name, JSONObject event);

}
