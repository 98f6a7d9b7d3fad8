/*
 * Stand-in for the disk cache library that the code calls, handing on to
 * com.jakewharton:disklrucache with two values per entry.
 */
package com.diskcache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DiskCache {
    private final DiskLruCache cache;

    private DiskCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskCache open(File directory, long maxSize) throws IOException {
        return new DiskCache(DiskLruCache.open(directory, 1, 2, maxSize));
    }

    public Editor edit(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    public Snapshot get(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    public void remove(String key) throws IOException {
        cache.remove(key);
    }

    public void close() throws IOException {
        cache.close();
    }

    public static final class Editor {
        private final DiskLruCache.Editor editor;

        Editor(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return editor.newOutputStream(index);
        }

        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }
    }

    public static final class Snapshot {
        private final DiskLruCache.Snapshot snapshot;

        Snapshot(DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public InputStream getInputStream(int index) {
            return snapshot.getInputStream(index);
        }

        public void close() {
            snapshot.close();
        }
    }
}
