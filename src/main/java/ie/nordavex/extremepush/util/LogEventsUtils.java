/*
 * Thin wrappers over android.util.Log: info for text, error for text, and error with the stack
 * trace for an exception.
 */
package ie.nordavex.extremepush.util;

import android.util.Log;

public class LogEventsUtils {

    public static void sendLogTextMessage(String tag, String text) {
        Log.i(tag, text);
    }

    public static void sendLogErrorMessage(String tag, String text) {
        Log.e(tag, text);
    }

    public static void sendLogErrorMessage(String tag, Exception e) {
        Log.e(tag, e.toString(), e);
    }
}
