package com.gluonhq.impl.charm.glisten.util;

/**
 * The library-wide switch for node caching, off unless the system property "charm.cache" is true.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        // Read on every call. Only "true", in any letter case, turns caching on; a missing or
        // other value gives false.
        return Boolean.getBoolean("charm.cache");
    }
}
