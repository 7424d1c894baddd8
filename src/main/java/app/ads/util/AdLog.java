/*
 * Thin wrappers over android.util.Log that write debug, error and info lines under the caller's
 * tag.
 */
package app.ads.util;

import android.util.Log;

public class AdLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
