package app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account events the app records through AppLog: register and login, each with its method
 * and whether it succeeded.
 */
public final class AccountEvents {

    public static void register(String method, boolean success) {
        AppLog.onEventV3("register", params(method, success));
    }

    public static void login(String method, boolean success) {
        AppLog.onEventV3("log_in", params(method, success));
    }

    private static JSONObject params(String method, boolean success) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", method);
            params.put("is_success", success ? "yes" : "no");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }
}
