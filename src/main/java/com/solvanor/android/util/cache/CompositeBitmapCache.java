/*
 * Caches decoded bitmaps in two tiers: a memory LRU sized in bytes and an optional disk LRU opened
 * with openDiskCache, each entry carrying a timestamp. Every key is reduced to the decimal text of
 * its String hashCode, so keys with equal hash codes share one entry in both tiers. load looks in
 * memory, then on disk, then reads the file or URL. Disk and fetched data pass through
 * decodeAndStore, which decodes once and rewinds the same stream so store can copy it to disk.
 * close empties memory, closes the disk cache until openDiskCache runs again, and shuts down the
 * HTTP client, which the next fetch creates anew.
 */
package com.solvanor.android.util.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class CompositeBitmapCache implements Closeable {

    /**
     * Pairs a bitmap with the time that isUpToDate compares against; for fetched images this is
     * the Last-Modified time or the fetch time.
     */
    public static class Entry {
        long timestamp;
        Bitmap bitmap;

        public Entry(Bitmap bitmap, long timestamp) {
            this.bitmap = bitmap;
            this.timestamp = timestamp;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final Bitmap getBitmap() {
            return bitmap;
        }

    }

    private LruCache<String, Entry> memoryCache;
    private DiskLruCache diskCache;
    private AndroidHttpClient httpClient;
    private BitmapFactory.Options decodeOptions;


    public CompositeBitmapCache(int memorySize) {
        // Entries are sized in bytes, so memorySize is a byte budget: a 100 by 50 ARGB_8888 bitmap
        // counts as 100 * 50 * 4 = 20000 bytes.
        memoryCache = new LruCache<String, Entry>(memorySize) {
            @Override
            protected final int sizeOf(String key, Entry entry) {
                Bitmap bitmap = entry.bitmap;
                // getByteCount exists only from API 12 on; older releases use row bytes times
                // height, which gives the same count.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    return bitmap.getByteCount();
                }
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        decodeOptions = new BitmapFactory.Options();
        // Purgeable decoding lets older Android releases drop the pixel memory under pressure and
        // decode it again when needed.
        decodeOptions.inPurgeable = true;
    }

    private Bitmap decodeAndStore(String key, long date, InputStream stream) {
        Bitmap bitmap;
        // Marked at its start, so that store can reset it and copy the same bytes to disk.
        stream = new BufferedInputStream(stream);
        stream.mark(Integer.MAX_VALUE);
        try {
            bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
            // If decoding fails, the bitmap is null and store returns at once, so nothing reaches
            // memory or disk.
            store(key, bitmap, stream, date, true);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // keep the result
                }
            }
        }
        return bitmap;
    }

    private HttpClient getHttpClient() {
        // Created on the first fetch and reused until close shuts it down.
        if (httpClient == null) {
            httpClient = AndroidHttpClient.newInstance("skype");
        }
        return httpClient;
    }

    private Bitmap fetchBitmap(String url) throws ClientProtocolException, IOException {
        if (url == null) {
            throw new IllegalArgumentException("null url");
        }
        Entry entry;
        long timestamp = System.currentTimeMillis();
        InputStream stream = null;
        try {
            // A url starting with a slash is read as a local file and keeps the current time as
            // its timestamp.
            if (url.startsWith("/")) {
                stream = new FileInputStream(url);
            }
            else {
                HttpGet get = new HttpGet(url);
                HttpResponse response = getHttpClient().execute(get);
                HttpEntity entity = response.getEntity();
                Header lastModifiedHeader = response.getFirstHeader("last-modified");
                if (lastModifiedHeader != null) {
                    timestamp = AndroidHttpClient.parseDate(lastModifiedHeader.getValue());
                }
                stream = entity.getContent();
            }
            // The url goes in unhashed: store hashes it once, as get and load do.
            entry = new Entry(decodeAndStore(url, timestamp, stream), timestamp);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return entry.bitmap;
    }

    public final Bitmap get(String key) {
        Entry entry = getEntry(key);
        if (entry != null) {
            return entry.bitmap;
        }
        return null;
    }

    /**
     * Decodes data from offset to its end, so offset 4 in a 100-byte array decodes 96 bytes. The
     * bitmap is stored in memory only, since writeToDiskCache is false. Null or empty data returns
     * null without touching the cache.
     */
    public final Bitmap putBytes(String key, long timestamp, byte[] data, int offset) {
        if (data == null || data.length == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, data.length - offset, decodeOptions);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        store(key, bitmap, stream, timestamp, false);
        return bitmap;
    }

    /**
     * Works like close, but prints an IOException instead of throwing it.
     */
    public final void closeQuietly() {
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure the exception is printed and diskCache keeps its previous value, so until an open
     * succeeds the cache works from memory only.
     */
    public final void openDiskCache(File cacheDir, int maxSize) {
        try {
            // App version 1, and two values per entry: the image and its timestamp.
            diskCache = DiskLruCache.open(cacheDir, 1, 2, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a non-null bitmap in memory under the hashed key. It then copies the stream to disk
     * value 0 and the timestamp to value 1, but only when the disk cache is open, a stream is
     * given and writeToDiskCache is set.
     */
    public final void store(String key, Bitmap bitmap, InputStream stream, long timestamp,
        boolean writeToDiskCache) {
        if (bitmap == null) {
            return;
        }
        String imageKey = String.valueOf(key.hashCode());
        Entry entry = new Entry(bitmap, timestamp);
        memoryCache.put(imageKey, entry);
        if (diskCache == null || stream == null || !writeToDiskCache) {
            return;
        }
        DiskLruCache.Editor diskEntry = null;
        OutputStream imageOutputStream = null;
        OutputStream metaOutputStream = null;
        try {
            diskEntry = diskCache.edit(imageKey);
            imageOutputStream = diskEntry.newOutputStream(0);
            int read;
            byte[] buffer = new byte[2048];
            // reset rewinds to the mark set in decodeAndStore, so the bytes the decoder consumed
            // are copied from their start.
            stream.reset();
            while ((read = stream.read(buffer)) > 0) {
                imageOutputStream.write(buffer, 0, read);
            }
            imageOutputStream.close();

            metaOutputStream = diskEntry.newOutputStream(1);
            // The timestamp is stored as decimal text, e.g. 12345 becomes 12345, which getEntry
            // parses back.
            String timeString = String.valueOf(timestamp);
            OutputStreamWriter outputWriter = new OutputStreamWriter(metaOutputStream);
            outputWriter.write(timeString);
            outputWriter.flush();
            metaOutputStream.close();

            // The entry is committed only after both values are written. Any IOException is
            // printed, the streams are closed and the edit is aborted, so the key can be edited
            // again.
            diskEntry.commit();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (imageOutputStream != null) {
                    imageOutputStream.close();
                }
                if (metaOutputStream != null) {
                    metaOutputStream.close();
                }
                if (diskEntry != null) {
                    diskEntry.abort();
                }
            } catch (IOException abortFailure) {
                abortFailure.printStackTrace();
            }
        }
    }

    /**
     * True only for an exact match: an entry stamped 1000 is up to date for 1000 but not for 999
     * or 1001, and a missing entry never is.
     */
    public final boolean isUpToDate(String key, long timestamp) {
        Entry entry = getEntry(key);
        return entry != null && entry.timestamp == timestamp;
    }

    /**
     * Looks in memory, then on disk. A disk hit decodes value 0 and parses value 1 into a new
     * Entry, but is not put back in memory, so each such call reads the disk again.
     */
    public final Entry getEntry(String key) {
        String imageKey = String.valueOf(key.hashCode());
        Entry entry = memoryCache.get(imageKey);
        if (entry == null && diskCache != null) {
            DiskLruCache.Snapshot diskEntry = null;
            try {
                diskEntry = diskCache.get(imageKey);
                if (diskEntry != null) {
                    InputStream streamIn = diskEntry.getInputStream(0);
                    Bitmap bitmap = BitmapFactory.decodeStream(streamIn, null, decodeOptions);
                    streamIn.close();

                    long timestamp = 0;
                    streamIn = diskEntry.getInputStream(1);
                    StringBuilder content = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(streamIn));
                    String line = in.readLine();
                    // Lines are joined without separators before parsing, so the stored text must
                    // form a single number.
                    while (line != null) {
                        content.append(line);
                        line = in.readLine();
                    }
                    streamIn.close();
                    in.close();
                    timestamp = Long.parseLong(content.toString());
                    entry = new Entry(bitmap, timestamp);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Closing the snapshot closes both of its streams, also when reading throws.
                if (diskEntry != null) {
                    diskEntry.close();
                }
            }
        }
        return entry;
    }

    /**
     * Removes the hashed key from both tiers; a disk failure is printed after the memory entry is
     * already gone.
     */
    public final void remove(String key) {
        String imageKey = String.valueOf(key.hashCode());
        memoryCache.remove(imageKey);
        if (diskCache != null) {
            try {
                diskCache.remove(imageKey);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws IOException {
        memoryCache.evictAll();
        if (diskCache != null) {
            diskCache.close();
            // Nulling diskCache makes later calls skip the disk until openDiskCache runs again.
            diskCache = null;
        }
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    /**
     * Returns the bitmap from memory, else decodes it from disk, else fetches it; fetch IO
     * failures are printed and give null.
     */
    public final Bitmap load(String url) {
        if (url == null) {
            throw new IllegalArgumentException("null url");
        }
        Bitmap bitmap = null;
        String key = String.valueOf(url.hashCode());
        Entry entry = memoryCache.get(key);
        if (entry == null) {
            InputStream imageStream = null;
            DiskLruCache.Snapshot diskEntry = null;
            if (diskCache != null) {
                try {
                    diskEntry = diskCache.get(key);
                } catch (IOException e) {
                    diskEntry = null;
                    e.printStackTrace();
                }
            }
            if (diskEntry != null) {
                // A disk hit is stored again with the current time, not with the timestamp saved
                // in value 1.
                long timestamp = System.currentTimeMillis();
                imageStream = diskEntry.getInputStream(0);
                bitmap = decodeAndStore(url, timestamp, imageStream);
                // Also closes value 1, which the snapshot opened but nothing reads here.
                diskEntry.close();
            } else {
                try {
                    bitmap = fetchBitmap(url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            bitmap = entry.bitmap;
        }
        return bitmap;
    }

}
