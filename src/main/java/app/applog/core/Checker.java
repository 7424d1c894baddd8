package app.applog.core;

import android.util.Log;

/**
 * Returns flag so a test and its log can sit in one if.
 */
public final class Checker {

    /** Logs the message when flag is true; returns flag. */
    public static boolean reportIfTrue(boolean flag, String message) {
        if (flag) {
            Log.w("AppLog", message);
        }
        return flag;
    }
}
