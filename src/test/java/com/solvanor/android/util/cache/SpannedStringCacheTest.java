/*
 * Checks that SpannedStringCache keeps text and a stamp per integer id, and that clear and
 * onLogout each drop every entry.
 */
package com.solvanor.android.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solvanor.android.app.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpannedStringCacheTest {
    @Test
    public void keepsTextPerObjectWithItsStampUntilClearedOrLoggedOut() {
        SpannedStringCache cache = Launcher.injector().getInstance(SpannedStringCache.class);
        cache.put(1, 5, "five");
        // A negative stamp is read back as 0.
        cache.put(2, -3, "negative");
        assertEquals("five", cache.getEntry(1).text);
        assertEquals(5, cache.getEntry(1).stamp);
        assertEquals(0, cache.getEntry(2).stamp);
        cache.clear();
        assertNull(cache.getEntry(1));
        cache.put(1, 5, "five");
        cache.onLogout();
        assertNull(cache.getEntry(1));
    }
}
