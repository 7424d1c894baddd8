package app.applog.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of the SDK's own, sent in the header under "sdk_config".
 */
public class SdkConfig {
    private final JSONObject values = new JSONObject();

    /**
     * Returns this for chaining; a value JSON rejects, such as NaN, throws
     * IllegalArgumentException.
     */
    public SdkConfig put(String key, Object value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObject toJson() {
        return values;
    }
}
