/*
 * Supplies a map of extra string parameters on request; registered through
 * AppLog.setParamsProvider.
 */
package app.api;

import java.util.Map;

public interface ExtraParamsProvider {

    Map<String, String> getExtraParams();

}
