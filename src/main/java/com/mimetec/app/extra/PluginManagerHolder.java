package com.mimetec.app.extra;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Holds the game plugin config. Callers write PluginManagerHolder.Companion.getInstance(), as from
 * Kotlin.
 */
public class PluginManagerHolder {

    public static final Companion Companion = new Companion();

    private static final PluginManagerHolder instance = new PluginManagerHolder();

    private final JSONObject config = new JSONObject();

    public static final class Companion {
        public PluginManagerHolder getInstance() {
            return instance;
        }
    }

    /**
     * Merges the keys of {@code update} into the config; a later update wins key by key.
     */
    public synchronized void updateConfig(JSONObject update) throws JSONException {
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, update.get(key));
        }
    }

    public synchronized JSONObject getConfig() {
        return config;
    }
}
