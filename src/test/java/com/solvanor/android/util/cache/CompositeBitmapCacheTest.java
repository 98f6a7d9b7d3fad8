/*
 * Exercises CompositeBitmapCache, which loads bitmaps from a file path or an http url, keeps them
 * in memory and, once openDiskCache has been called, also in a directory on disk. Network tests
 * serve a PNG asset that is 40 pixels wide from an HttpServer on the loopback address. The tests
 * check that an entry's timestamp comes from Last-Modified or from the fetch time, and that disk
 * entries outlive close and a new cache on the same directory. They also check that putBytes,
 * store, remove and isUpToDate keep the entries consistent. tearDown stops any server and closes
 * the cache after every test.
 */
package com.solvanor.android.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompositeBitmapCacheTest {
    /**
     * Gives each test its own files and directories, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every test starts with an empty cache whose memory limit is 1 << 20, that is 1048576.
     */
    private final CompositeBitmapCache cache = new CompositeBitmapCache(1 << 20);
    /**
     * Set only by serve; stays null in tests without a server, which tearDown checks.
     */
    private HttpServer server;

    private static byte[] png() throws IOException {
        // The path is relative, so it resolves against the working directory of the test run.
        return Files.readAllBytes(Paths.get("src/main/assets/emoticons/smile_40.png"));
    }

    /**
     * Serves the PNG on 127.0.0.1, with the given Last-Modified header unless null; gives its url.
     */
    private String serve(final String lastModified) throws IOException {
        final byte[] png = png();
        // Port 0 lets the system pick a free port and backlog 0 takes the default, so parallel
        // runs don't collide.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (lastModified != null) {
                // The header must be added before sendResponseHeaders, which writes the headers
                // out.
                exchange.getResponseHeaders().add("Last-Modified", lastModified);
            }
            // Passing the exact length sends a fixed-length body instead of a chunked one.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // The url carries the port that was actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/smile.png";
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once rather than waiting for open exchanges.
            server.stop(0);
        }
        // closeQuietly is used because some tests have already closed the cache themselves.
        cache.closeQuietly();
    }

    @Test
    public void loadsAFileAndKeepsItInMemory() throws IOException {
        File file = folder.newFile("smile.png");
        Files.write(file.toPath(), png());
        // A plain file path is decoded straight from the file.
        Bitmap bitmap = cache.load(file.getPath());
        assertEquals(40, bitmap.getWidth());
        assertSame(bitmap, cache.get(file.getPath()));
        // A second load of the same path returns the instance from memory instead of decoding
        // again.
        assertSame(bitmap, cache.load(file.getPath()));
        // A missing file gives null rather than an exception, while a null key is rejected
        // outright.
        assertNull(cache.load(folder.getRoot() + "/missing.png"));
        assertThrows(IllegalArgumentException.class, () -> cache.load(null));
    }

    @Test
    public void loadsOverHttpAndKeepsItOnDisk() throws IOException {
        String url = serve("Wed, 21 Oct 2015 07:28:00 GMT");
        File dir = folder.newFolder();
        cache.openDiskCache(dir, 1 << 20);
        Bitmap bitmap = cache.load(url);
        assertEquals(40, bitmap.getWidth());
        assertSame(bitmap, cache.get(url));
        // The timestamp is the Last-Modified value served above, in milliseconds since the epoch.
        assertEquals(1445412480000L, cache.getEntry(url).getTimestamp());
        cache.close();
        // The load after close still answers while the server is up.
        assertEquals(40, cache.load(url).getWidth());
        // With the server stopped, the new cache below can only get the image from the disk
        // directory.
        server.stop(0);

        CompositeBitmapCache again = new CompositeBitmapCache(1 << 20);
        // A fresh cache has empty memory, so it reads the bitmap from the entry the first cache
        // wrote to dir.
        again.openDiskCache(dir, 1 << 20);
        assertEquals(40, again.load(url).getWidth());
        again.close();
    }

    @Test
    public void aFailedDiskWriteLeavesTheKeyFreeForTheNextOne() throws IOException {
        File dir = folder.newFolder();
        cache.openDiskCache(dir, 1 << 20);
        // The last argument is passed as 0 in every putBytes call in this test class.
        Bitmap bitmap = cache.putBytes("key", 5, png(), 0);
        // A file stream can't be reset, so this disk write fails.
        try (InputStream unmarked = new FileInputStream("src/main/assets/emoticons/smile_40.png")) {
            // This write is expected to fail because the stream can't be reset; the next store
            // then uses the same key with timestamp 6 and a resettable ByteArrayInputStream.
            cache.store("key", bitmap, unmarked, 5, true);
        }
        cache.store("key", bitmap, new ByteArrayInputStream(png()), 6, true);
        cache.close();

        CompositeBitmapCache again = new CompositeBitmapCache(1 << 20);
        again.openDiskCache(dir, 1 << 20);
        // A new cache reads timestamp 6, so the failed write left the key open for the later one.
        assertEquals(6, again.getEntry("key").getTimestamp());
        again.close();
    }

    @Test
    public void fetchTimeStampsAnEntryWithoutLastModifiedAndNoAnswerGivesNull() throws IOException {
        // Without Last-Modified the entry is stamped with the fetch time, which must lie between
        // before and the moment of the check.
        String url = serve(null);
        long before = System.currentTimeMillis();
        cache.load(url);
        long timestamp = cache.getEntry(url).getTimestamp();
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
        server.stop(0);
        // A fresh cache has no memory entry and no disk cache, and the stopped server gives no
        // answer, so load returns null.
        assertNull(new CompositeBitmapCache(1 << 20).load(url));
    }

    @Test
    public void putBytesKeepsABitmapUntilRemoved() throws IOException {
        cache.openDiskCache(folder.newFolder(), 1 << 20);
        Bitmap bitmap = cache.putBytes("key", 5, png(), 0);
        assertSame(bitmap, cache.get("key"));
        assertEquals(5, cache.getEntry("key").getTimestamp());
        // The entry stored with timestamp 5 is up to date for 5 but not for 6, and an unknown key
        // is never up to date.
        assertTrue(cache.isUpToDate("key", 5));
        assertFalse(cache.isUpToDate("key", 6));
        assertFalse(cache.isUpToDate("other", 5));
        assertNull(cache.putBytes("null", 5, null, 0));
        // Null or empty bytes give no bitmap and leave no entry behind.
        assertNull(cache.putBytes("empty", 5, new byte[0], 0));
        assertNull(cache.getEntry("empty"));

        File file = folder.newFile("smile.png");
        Files.write(file.toPath(), png());
        cache.load(file.getPath());
        cache.remove("key");
        // remove works for both kinds of key: one stored with putBytes and one loaded from a file
        // path.
        cache.remove(file.getPath());
        assertNull(cache.get("key"));
        assertNull(cache.getEntry(file.getPath()));
    }
}
