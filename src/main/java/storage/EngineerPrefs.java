package storage;

import com.mimetec.app.global.PreferenceStore;

/**
 * What engineer mode keeps, in a preferences file of its own.
 */
public class EngineerPrefs extends PreferenceStore {

    private static final EngineerPrefs instance = new EngineerPrefs();

    private EngineerPrefs() {
        super("engineer_prefs");
    }

    public static EngineerPrefs getInstance() {
        return instance;
    }
}
