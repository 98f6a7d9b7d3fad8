/*
 * Formats account and contact moods into styled text and keeps the result in a SpannedStringCache
 * keyed by object ID, which accounts and contacts share. Account entries are reused while the
 * account's mood timestamp matches the stored stamp. Contact entries carry -1 and are reused while
 * the formatted text's characters equal the contact's plain mood. A miss formats again and
 * overwrites the entry, and invalidate drops it so that the next call formats afresh.
 */
package com.solvanor.android.util.cache;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solvanor.Account;
import com.solvanor.Contact;
import com.solvanor.android.res.ChatText;
import com.solvanor.android.util.concurrent.ImmediateFuture;
import com.solvanor.async.AsyncCallback;
import com.solvanor.async.AsyncService;
import com.solvanor.async.CompletedAsyncResult;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@Singleton
public class ContactMoodCache {
    private SpannedStringCache spannedCache;
    private ChatText chatText;
    private AsyncService asyncService;

    @Inject
    public ContactMoodCache(SpannedStringCache spannedStringCache, ChatText chatText, AsyncService asyncService) {
        spannedCache = spannedStringCache;
        this.chatText = chatText;
        this.asyncService = asyncService;
    }

    private CharSequence formatMood(int objectId, String richMood, String mood, int timestamp) {
        CharSequence formattedMood;
        // Rich mood text is used when present; an empty or null rich mood falls back to plain
        // formatting of the mood text.
        if (TextUtils.isEmpty(richMood)) {
            formattedMood = chatText.formatPlain(mood);
        } else {
            formattedMood = chatText.formatRich(richMood, 0);
        }
        spannedCache.put(objectId, timestamp, formattedMood);
        return formattedMood;
    }

    private CharSequence formatContactMood(Contact contact) {
        return formatMood(contact.getObjectID(), contact.getRichMoodTextProp(), contact.getMoodTextProp(), -1);
    }

    public final CharSequence getAccountMood(Account account) {
        int objectId = account.getObjectID();
        SpannedStringCache.Entry entry = spannedCache.getEntry(objectId);
        if (entry != null && account.getMoodTimestampProp() == entry.stamp) {
            return entry.text;
        } else {
            return formatMood(objectId, account.getRichMoodTextProp(), account.getMoodTextProp(),
                account.getMoodTimestampProp());
        }
    }

    public final CharSequence getContactMood(final Contact contact) {
        int objectId = contact.getObjectID();
        SpannedStringCache.Entry entry = spannedCache.getEntry(objectId);
        if (entry != null && contact.getMoodTextProp().equals(entry.text.toString())) {
            return entry.text;
        } else {
            return formatContactMood(contact);
        }
    }

    public final <T> Future<CharSequence> getContactMoodAsync(final Contact contact, T state,
        AsyncCallback<CharSequence> callback) {
        int objectId = contact.getObjectID();
        String mood = contact.getMoodTextProp();
        SpannedStringCache.Entry entry = spannedCache.getEntry(objectId);
        if (entry != null && mood.equals(entry.text.toString())) {
            // On a hit the callback runs at once on the calling thread with the given state, and
            // the returned future is already complete.
            if (callback != null) {
                callback.done(new CompletedAsyncResult<CharSequence>(entry.text, state));
            }
            return new ImmediateFuture<CharSequence>(entry.text);
        } else {
            Callable<CharSequence> callable = new Callable<CharSequence>() {
                @Override
                public final CharSequence call() throws Exception {
                    return formatContactMood(contact);
                }
            };
            // On a miss the formatting, including its cache write, runs through asyncService,
            // which receives both state and callback.
            return asyncService.submit(callable, state, callback);
        }
    }

    public final void invalidate(int objectId) {
        spannedCache.remove(objectId);
    }

}
