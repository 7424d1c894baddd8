/*
 * Describes a page by its path, its title and a JSONObject of properties.
 */
package app.api;

import org.json.JSONObject;

public interface PageInfo {

    String path();

    String title();

    JSONObject pageProperties();
}
