package video.yixia.tv.lab.utils;

import java.util.TimeZone;

/**
 * Stand-in for the yixia lab library's date helpers: only the members the app calls.
 */
public class DataUtils {

    /**
     * Calendar days from the day of {@code from} to the day of {@code to}, in local time.
     */
    public static int getDayGap(long from, long to) {
        return (int) (localDay(to) - localDay(from));
    }

    private static long localDay(long time) {
        return Math.floorDiv(time + TimeZone.getDefault().getOffset(time), 24L * 60 * 60 * 1000);
    }
}
