/*
 * Maps a Level to a HashMap of string parameters; registered through AppLog.setParamsByLevel.
 */
package app.api;

import com.bytedance.applog.Level;

import java.util.HashMap;

public interface LevelParamsProvider {

    HashMap<String, String> getParamsForLevel(Level level);

}
