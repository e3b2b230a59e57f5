package com.lanretec.resource;

import java.util.Hashtable;

/**
 * Base of the string and colour table: one value per key, filled by the RC constructor and read
 * through getString. Nothing else creates RC, so the first lookup fills the table.
 */
public abstract class ResourceBundle {

    protected static Hashtable<String, String> resources = new Hashtable<String, String>();
    private static boolean loaded;

    /**
     * Returns the value put for key, or the key itself when there is none.
     */
    public static String getString(String key) {
        synchronized (resources) {
            if (!loaded) {
                // loaded is set before RC runs, so the table is filled once even if the RC
                // constructor itself calls getString.
                loaded = true;
                new RC();
            }
        }
        String value = resources.get(key);
        // A missing key shows as the key text itself.
        return (value != null) ? value : key;
    }
}
