package ad;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The ad placement ids of the global config: each slot name to its pid.
 */
public class AdConfigParser {

    private static volatile Map<String, String> pids = new HashMap<>();

    public static void parse(JSONObject gameSdkadPid) {
        Map<String, String> parsed = new HashMap<>();
        for (Iterator<String> keys = gameSdkadPid.keys(); keys.hasNext(); ) {
            String slot = keys.next();
            parsed.put(slot, gameSdkadPid.optString(slot));
        }
        pids = parsed;
    }

    public static String getPid(String slot) {
        return pids.get(slot);
    }
}
