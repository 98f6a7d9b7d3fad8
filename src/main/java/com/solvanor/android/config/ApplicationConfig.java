package com.solvanor.android.config;

import com.google.inject.Singleton;

/**
 * The application's settings.
 */
@Singleton
public class ApplicationConfig {
    private final CacheConfig cacheConfig = new CacheConfig();

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    public static class CacheConfig {
        /**
         * Roughly a byte budget: SpannedStringCache counts two per char.
         */
        public int getSpannedStringCacheSize() {
            return 256 * 1024;
        }
    }
}
