/*
 * Keeps formatted text per object id in a size-bounded LruCache, with each entry tagged by a stamp
 * that callers compare to decide whether the text is still current. Because it is an
 * AccountLifetimeObject, logout empties the cache, so text does not carry over between accounts.
 */
package com.solvanor.android.util.cache;

import android.support.v4.util.LruCache;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solvanor.android.config.ApplicationConfig;
import com.solvanor.android.util.AccountLifetimeObject;

@Singleton
public class SpannedStringCache extends AccountLifetimeObject {


    static final class Entry {
        int state;
        long stamp;
        CharSequence text;


        Entry(long stamp, CharSequence text) {
            this.stamp = stamp;
            this.text = text;
            this.state = 0;
        }
    }


    @Inject
    public SpannedStringCache(ApplicationConfig applicationConfig) {
        cache = new LruCache<Integer, SpannedStringCache.Entry>(applicationConfig.getCacheConfig()
                .getSpannedStringCacheSize()) {
            @Override
            protected final int sizeOf(Integer key, SpannedStringCache.Entry value) {
                // Weighs each entry at two units per character, so the configured limit bounds
                // total text length; a 50-character text costs 100.
                return 2 * value.text.length();
            }
        };
    }


    final Entry getEntry(int objectId) {
        return cache.get(objectId);
    }


    @Override
    public void onLogin() {
    }


    @Override
    public void onLogout() {
        cache.evictAll();
    }


    public final void clear() {
        cache.evictAll();
    }


    final void put(int objectId, long stamp, CharSequence text) {
        // Negative stamps are stored as 0, so a stored stamp is never below zero.
        if (stamp < 0) {
            stamp = 0;
        }
        cache.put(objectId, new Entry(stamp, text));
    }


    final void remove(int objectId) {
        cache.remove(objectId);
    }


    private LruCache<Integer, Entry> cache;
}
