package app.applog.api.interceptor;

import org.json.JSONObject;

/**
 * Sees each event before it is stored.
 */
public interface Interceptor {
    /** The params to store (changed or not); null drops the event. */
    JSONObject intercept(String eventName, JSONObject params);
}
