/*
 * Tests ContactMoodCache, which turns an account's or a contact's mood into display text,
 * preferring the non-empty rich mood with its markup stripped and otherwise using the plain mood
 * with emoticons drawn as ImageSpans. An account mood is reused until its moodTimestamp changes,
 * and a contact mood until its plain mood text changes or invalidate is called with the contact's
 * object id. The async variant answers a cached mood with a finished future and an immediate
 * callback. For a miss it formats in the background and delivers the callback on the main looper.
 */
package com.solvanor.android.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;

import com.solvanor.Account;
import com.solvanor.Contact;
import com.solvanor.PROPKEY;
import com.solvanor.SkyLib;
import com.solvanor.android.app.Launcher;
import com.solvanor.async.AsyncResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContactMoodCacheTest {
    private final ContactMoodCache cache = Launcher.injector().getInstance(ContactMoodCache.class);
    private final SkyLib skyLib = Launcher.injector().getInstance(SkyLib.class);

    @Test
    public void accountMoodIsRichWhenThereIsOneAndReusedWhileItsTimestampHolds() {
        // Properties are given as name, value pairs; the rich mood's markup is stripped, so the
        // text is "rich".
        Account account = skyLib.create(Account.class, "moodText", "plain", "richMoodText", "<b>rich</b>", "moodTimestamp", 5);
        assertEquals("rich", cache.getAccountMood(account).toString());
        // Emptying the rich mood changes nothing while the timestamp stays 5.
        account.setProperty("richMoodText", "");
        assertEquals("rich", cache.getAccountMood(account).toString());
        account.setProperty("moodTimestamp", 6);
        // With the timestamp at 6 the mood is formatted again and, the rich mood now being empty,
        // falls back to the plain one.
        assertEquals("plain", cache.getAccountMood(account).toString());
    }

    @Test
    public void contactMoodIsReusedWhileItsTextEqualsThePlainMood() {
        Contact contact = skyLib.create(Contact.class, PROPKEY.CONTACT_MOOD_TEXT, "hello :)");
        assertEquals("hello :)", cache.getContactMood(contact).toString());
        contact.setProperty(PROPKEY.CONTACT_RICH_MOOD_TEXT, "<i>rich</i>");
        // Setting a rich mood alone doesn't refresh the entry, since the plain text it is keyed on
        // is unchanged.
        assertEquals("hello :)", cache.getContactMood(contact).toString());
        cache.invalidate(contact.getObjectID());
        // invalidate drops the entry, so the rich mood is used on the next read.
        assertEquals("rich", cache.getContactMood(contact).toString());
        contact.setProperty(PROPKEY.CONTACT_MOOD_TEXT, "bye");
        contact.setProperty(PROPKEY.CONTACT_RICH_MOOD_TEXT, "");
        // Both a new plain text and an empty rich mood apply: the entry is rebuilt and falls back
        // to plain.
        assertEquals("bye", cache.getContactMood(contact).toString());
    }

    @Test
    public void plainMoodDrawsTheVisibleEmoticons() {
        Contact contact = skyLib.create(Contact.class, PROPKEY.CONTACT_MOOD_TEXT, "off to lunch :) <3 ;)");
        // 21 is the full length of the text; only two of its three emoticon-like tokens get an
        // ImageSpan.
        assertEquals(2, ((Spanned) cache.getContactMood(contact)).getSpans(0, 21, ImageSpan.class).length);
    }

    @Test
    public void asyncContactMoodAnswersAHitAtOnceAndFormatsAMissInTheBackground() throws Exception {
        Contact contact = skyLib.create(Contact.class, PROPKEY.CONTACT_MOOD_TEXT, "away");
        List<String> delivered = new ArrayList<String>();
        Future<CharSequence> miss = cache.getContactMoodAsync(contact, "miss",
                (AsyncResult<CharSequence> result) -> delivered.add(result.getState() + " " + result.getResult()));
        // On a miss the future holds the formatted text before the callback has run.
        assertEquals("away", miss.get().toString());
        assertTrue(delivered.isEmpty());
        ShadowLooper.idleMainLooper();
        Future<CharSequence> hit = cache.getContactMoodAsync(contact, "hit",
                (AsyncResult<CharSequence> result) -> delivered.add(result.getState() + " " + result.getResult()));
        assertTrue(hit.isDone());
        // The hit callback ran without another idle, so a hit is delivered on the calling thread
        // before the method returns.
        assertEquals(List.of("miss away", "hit away"), delivered);
    }
}
