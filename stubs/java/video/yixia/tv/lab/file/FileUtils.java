package video.yixia.tv.lab.file;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the yixia lab library's file helpers: only the members the app calls.
 */
public class FileUtils {

    /**
     * Returns the text of the asset, or null when it is missing or can't be read.
     */
    public static String loadAssetDataForGson(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
