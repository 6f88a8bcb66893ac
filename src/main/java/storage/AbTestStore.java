package storage;

import com.mimetec.app.global.PreferenceStore;

/**
 * The A/B test keys, in a preferences file of their own.
 */
public class AbTestStore extends PreferenceStore {

    private static final AbTestStore instance = new AbTestStore();

    private AbTestStore() {
        super("ab_test");
    }

    public static AbTestStore getInstance() {
        return instance;
    }
}
