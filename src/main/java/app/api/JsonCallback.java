/*
 * Single-method callback that receives a JSONObject; registered through AppLog.setJsonCallback.
 */
package app.api;

import org.json.JSONObject;

public interface JsonCallback {

   void onJsonResult(JSONObject json);
}
