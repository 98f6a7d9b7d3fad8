package com.solvanor.android.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.google.inject.Singleton;

/**
 * The app's bitmap memory cache, keeping the most recently used entries.
 */
@Singleton
public class ImageCache extends LruCache<String, Bitmap> {
    public ImageCache() {
        super(200);
    }
}
