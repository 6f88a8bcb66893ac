package video.yixia.tv.lab.logger;

import android.util.Log;

/**
 * Stand-in for the yixia lab library's logger: writes to android.util.Log. Debug output is on
 * when the tag "DebugLog" is loggable at DEBUG (adb shell setprop log.tag.DebugLog DEBUG).
 */
public class DebugLog {

    private static final String TAG = "DebugLog";

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
