/*
 * Loads the emoticon set through the injector and checks the visible emoticons, their shortcuts,
 * primary and alternate variants, and lookups of unknown names. It also checks drawable sizes per
 * screen density, and that drawables reuse bitmaps kept in ImageCache.
 */
package com.solvanor.android.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.solvanor.android.app.Launcher;
import com.solvanor.android.util.ImageCache;
import com.solvanor.raider.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EmoticonsTest {
    private final Emoticons emoticons = Launcher.injector().getInstance(Emoticons.class);

    @Test
    public void loadsTheEmoticonsForTheDefaultDensity() {
        List<String> visible = new ArrayList<String>();
        for (Emoticons.EmoticonInfo info : emoticons.getVisibleEmoticons()) {
            visible.add(info.getName());
        }
        // The order is checked too, and only these two are visible although wink also exists.
        assertEquals(List.of("smile", "heart"), visible);
        assertArrayEquals(new String[] {":)", ":-)"}, emoticons.getEmoticon("smile").getShortcuts());
        assertEquals("<3", emoticons.getEmoticon("heart").getFirstShortcut());
        Emoticons.EmoticonInfo wink = emoticons.getEmoticon("wink");
        assertTrue(wink.isPrimary());
        assertEquals(R.string.emoticon_wink, wink.getResId());
        // wink has a primary entry and a separate alternate one that is not primary.
        assertFalse(emoticons.getAltEmoticon("wink").isPrimary());
        assertEquals(3, emoticons.getAltEmoticons().size());
        // An unknown name gives null from both lookups rather than throwing.
        assertNull(emoticons.getEmoticon("frown"));
        assertNull(emoticons.getAltEmoticon("frown"));

        Drawable drawable = emoticons.getDrawable(emoticons.getEmoticon("smile"));
        // At default density the primary image is bounded at 40x40, while the alternate reports a
        // 20-pixel intrinsic width.
        assertEquals(new Rect(0, 0, 40, 40), drawable.getBounds());
        assertEquals(20, emoticons.getDrawable(emoticons.getAltEmoticon("smile")).getIntrinsicWidth());
        ImageCache imageCache = Launcher.injector().getInstance(ImageCache.class);
        // The primary smile bitmap is the one cached under the key d:smile, so repeated
        // getDrawable calls share it.
        assertSame(imageCache.get("d:smile"), ((BitmapDrawable) emoticons.getDrawable(emoticons.getEmoticon("smile"))).getBitmap());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void higherDensitiesGetLargerImages() {
        // xhdpi doubles both sizes: 80x80 bounds and a 40-pixel alternate.
        assertEquals(new Rect(0, 0, 80, 80), emoticons.getDrawable(emoticons.getEmoticon("heart")).getBounds());
        assertEquals(40, emoticons.getDrawable(emoticons.getAltEmoticon("heart")).getIntrinsicWidth());
    }
}
