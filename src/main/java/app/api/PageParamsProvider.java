package app.api;

import org.json.JSONObject;

/**
 * Adds params to each page event.
 */
public interface PageParamsProvider {
    JSONObject getPageParams(String page);
}
