package debugmode;

import video.yixia.tv.lab.logger.DebugLog;

/**
 * Engineer mode is on when debug logging is.
 */
public class EngineerModeChecker {

    public static boolean isEnabled() {
        return DebugLog.isDebug();
    }
}
