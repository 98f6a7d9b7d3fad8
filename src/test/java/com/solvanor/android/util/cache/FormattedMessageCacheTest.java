/*
 * Tests FormattedMessageCache, which turns messages, conversation topics, push messages and calls
 * into display text. Each test runs signed in as "me", with contacts bob and carol known by
 * display name. The message helper gives every message a type and falls back to bob as author. The
 * tests cover the wording for each message type, the conference link and its grey style, caching
 * by a stamp such as the edit timestamp, call texts taken from duration, direction and leave
 * reason, and the async variant that answers a hit at once.
 */
package com.solvanor.android.util.cache;

import static com.solvanor.Message.TYPE.*;
import static com.solvanor.PROPKEY.*;
import static com.solvanor.SkyLib.LEAVE_REASON.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.solvanor.Account;
import com.solvanor.Contact;
import com.solvanor.Conversation;
import com.solvanor.Message;
import com.solvanor.SkyLib;
import com.solvanor.Sms;
import com.solvanor.android.app.Launcher;
import com.solvanor.android.push.PushMessage;
import com.solvanor.async.AsyncResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FormattedMessageCacheTest {
    private final FormattedMessageCache cache = Launcher.injector().getInstance(FormattedMessageCache.class);
    private final SkyLib skyLib = Launcher.injector().getInstance(SkyLib.class);

    @Before
    public void setUp() {
        // Signing in as "me" lets the cache tell own messages from others'.
        skyLib.signIn(skyLib.create(Account.class, "skypename", "me"));
        skyLib.create(Contact.class, CONTACT_SKYPENAME, "bob", CONTACT_DISPLAYNAME, "Bob");
        skyLib.create(Contact.class, CONTACT_SKYPENAME, "carol", CONTACT_DISPLAYNAME, "Carol");
    }

    /**
     * The type is set after the given properties; a message given no author is written by bob.
     */
    private Message message(Message.TYPE type, Object... props) {
        Message message = skyLib.create(Message.class, props);
        message.setProperty(MESSAGE_TYPE, type);
        if (message.getAuthorProp().isEmpty()) {
            message.setProperty(MESSAGE_AUTHOR, "bob");
        }
        return message;
    }

    private String text(Message.TYPE type, Object... props) {
        return cache.getMessageText(message(type, props)).toString();
    }

    @Test
    public void formatsTheTextOfEachMessageType() {
        assertEquals("Bob waves", text(POSTED_EMOTE, MESSAGE_BODY_XML, "waves"));
        // An explicit author display name wins over the contact's name.
        assertEquals("Robert waves", text(POSTED_EMOTE, MESSAGE_BODY_XML, "waves", MESSAGE_AUTHOR_DISPLAYNAME, "Robert"));
        assertEquals("Bob changed the conversation name to Trip", text(SET_METADATA, MESSAGE_BODY_XML, "Trip",
                MESSAGE_PARAM_KEY, Message.SET_METADATA_KEY.SET_META_NAME.toInt()));
        // The topic key gives the same "name" wording as the name key.
        assertEquals("Bob changed the conversation name to Plans", text(SET_METADATA, MESSAGE_BODY_XML, "Plans",
                MESSAGE_PARAM_KEY, CONVERSATION_META_TOPIC.toInt()));
        assertEquals("Bob changed the conversation picture", text(SET_METADATA,
                MESSAGE_PARAM_KEY, CONVERSATION_META_PICTURE.toInt()));
        // Identities are separated by spaces; a known contact shows by display name and an unknown
        // one by its raw handle, joined with ", ".
        assertEquals("Bob added Carol, dave to this conversation", text(ADDED_CONSUMERS, MESSAGE_IDENTITIES, "carol dave"));
        assertEquals("Bob removed Carol from this conversation", text(RETIRED_OTHERS, MESSAGE_IDENTITIES, "carol"));
        assertEquals("Bob has left this conversation", text(RETIRED));
        assertEquals("Missed call", text(STARTED_LIVESESSION, MESSAGE_LEAVEREASON, LIVE_NO_ANSWER));
        assertEquals("Call", text(STARTED_LIVESESSION, MESSAGE_LEAVEREASON, LIVE_NO_ANSWER, MESSAGE_AUTHOR, "me"));
        assertEquals("Call", text(STARTED_LIVESESSION, MESSAGE_LEAVEREASON, LIVE_BUSY));
        assertEquals("Voice message", text(POSTED_VOICE_MESSAGE));
        assertEquals("Bob sent contacts", text(POSTED_CONTACTS));
        // An attached Sms object's body wins over the message body.
        assertEquals("by sms", text(POSTED_SMS, MESSAGE_BODY_XML, "body", "sms", skyLib.create(Sms.class, SMS_BODY, "by sms")));
        assertEquals("body", text(POSTED_SMS, MESSAGE_BODY_XML, "body"));
        assertEquals("Bob has a birthday today", text(HAS_BIRTHDAY));
        assertEquals("Bob accepted your contact request", text(GRANTED_AUTH));
        // The XML body loses its tags, &lt; is decoded, and the two emoticons become ImageSpans.
        Spanned posted = (Spanned) cache.getMessageText(message(POSTED_TEXT, MESSAGE_BODY_XML, "<b>hi</b> :) &lt;3"));
        assertEquals("hi :) <3", posted.toString());
        assertEquals(2, posted.getSpans(0, posted.length(), ImageSpan.class).length);
    }

    @Test
    public void separateConferenceLinksItsBlobAndIsGreyedOnceILeftIt() {
        // The message finds this conversation through the guid, and the link takes its join blob
        // from it.
        Conversation conference = skyLib.create(Conversation.class, CONVERSATION_IDENTITY, "guid", "joinBlob", "b1");
        Spanned mine = (Spanned) cache.getMessageText(message(SPAWNED_CONFERENCE, MESSAGE_CONVO_GUID, "guid", MESSAGE_AUTHOR, "me"));
        assertEquals("You created a separate conference", mine.toString());
        // The link's url ends with the conference's join blob, b1.
        assertTrue(mine.getSpans(0, mine.length(), URLSpan.class)[0].getURL().endsWith("?chat&blob=b1"));
        Message theirs = message(SPAWNED_CONFERENCE, MESSAGE_CONVO_GUID, "guid");
        Spanned text = (Spanned) cache.getMessageText(theirs);
        assertEquals("Bob created a separate conference", text.toString());
        assertEquals(0, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        // Formatted again under the same stamp, so that the style follows my status.
        conference.setProperty(CONVERSATION_MY_STATUS, Conversation.MY_STATUS.RETIRED_VOLUNTARILY);
        text = (Spanned) cache.getMessageText(theirs);
        assertEquals(1, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void textIsCachedByItsStamp() {
        Message message = message(POSTED_TEXT, MESSAGE_BODY_XML, "one", MESSAGE_TIMESTAMP, 10);
        assertEquals("one", cache.getMessageText(message).toString());
        message.setProperty(MESSAGE_BODY_XML, "two");
        // Changing the body alone keeps the cached text, since the stamp is still 10.
        assertEquals("one", cache.getMessageText(message).toString());
        message.setProperty(MESSAGE_EDIT_TIMESTAMP, 20);
        // Setting an edit timestamp of 20 changes the stamp, so the text is formatted again.
        assertEquals("two", cache.getMessageText(message).toString());

        Conversation conversation = skyLib.create(Conversation.class, CONVERSATION_META_TOPIC, "Trip :)");
        CharSequence topic = cache.getTopicText(conversation);
        assertEquals(1, ((Spanned) topic).getSpans(0, topic.length(), ImageSpan.class).length);
        // The second read returns the cached topic, and a new topic text replaces it.
        assertEquals(topic, cache.getTopicText(conversation));
        conversation.setProperty(CONVERSATION_META_TOPIC, "Home");
        assertEquals("Home", cache.getTopicText(conversation).toString());

        assertEquals("hi :)", cache.getPushText(new PushMessage("hi :)", 1000, "42")).toString());
        // The push text for id 42 stays cached while its time stays 1000, and changes once the
        // time becomes 2000.
        assertEquals("hi :)", cache.getPushText(new PushMessage("changed", 1000, "42")).toString());
        assertEquals("changed", cache.getPushText(new PushMessage("changed", 2000, "42")).toString());
    }

    private String callText(Object... props) {
        // Passes false as the second argument, so texts from this helper carry no "Call, " prefix.
        return cache.getCallText(message(STARTED_LIVESESSION, props), false).toString();
    }

    @Test
    public void callTextTellsTheDurationOrHowTheCallWent() {
        assertEquals("01:05", cache.getCallText(message(STARTED_LIVESESSION, MESSAGE_PARAM_VALUE, 65), false).toString());
        // 65 seconds give "01:05"; 3900 seconds, that is 1 h 5 min, give "1:05:00", and with true
        // the text starts with "Call, ".
        assertEquals("Call, 1:05:00", cache.getCallText(message(STARTED_LIVESESSION, MESSAGE_PARAM_VALUE, 3900), true).toString());
        Conversation dialog = skyLib.create(Conversation.class, "dbID", 7,
                CONVERSATION_LOCAL_LIVESTATUS, Conversation.LOCAL_LIVESTATUS.IM_LIVE);
        // While the dialog is live, the direction comes from the author, and "ME" counts as me.
        assertEquals("Outgoing call", callText(MESSAGE_CONVO_ID, 7, MESSAGE_AUTHOR, "ME"));
        assertEquals("Incoming call", callText(MESSAGE_CONVO_ID, 7));
        dialog.setProperty(CONVERSATION_LOCAL_LIVESTATUS, Conversation.LOCAL_LIVESTATUS.NONE);
        assertEquals("No answer", callText(MESSAGE_CONVO_ID, 7, MESSAGE_AUTHOR, "me", MESSAGE_LEAVEREASON, LIVE_NO_ANSWER));
        // Once the call is over the leave reason decides; my unanswered call is "No answer", and
        // an unanswered call from someone else gives empty text.
        assertEquals("", callText(MESSAGE_CONVO_ID, 7, MESSAGE_LEAVEREASON, LIVE_NO_ANSWER));
        assertEquals("Busy", callText(MESSAGE_CONVO_ID, 7, MESSAGE_LEAVEREASON, LIVE_BUSY));
        assertEquals("Call failed", callText(MESSAGE_CONVO_ID, 7, MESSAGE_LEAVEREASON, LIVE_CONNECTION_DROPPED));
        skyLib.create(Conversation.class, "dbID", 8, CONVERSATION_TYPE, Conversation.TYPE.CONFERENCE);
        // In a conference the text is "No answer" even when no leave reason is set.
        assertEquals("No answer", callText(MESSAGE_CONVO_ID, 8));
    }

    @Test
    public void asyncTextAnswersAHitAtOnceAndFormatsAMissInTheBackground() throws Exception {
        Message message = message(POSTED_TEXT, MESSAGE_BODY_XML, "hello");
        List<String> delivered = new ArrayList<String>();
        Future<CharSequence> miss = cache.getMessageTextAsync(message, "miss",
                (AsyncResult<CharSequence> result) -> delivered.add(result.getState() + " " + result.getResult()));
        // On a miss the future holds the text before the callback has run.
        assertEquals("hello", miss.get().toString());
        assertTrue(delivered.isEmpty());
        ShadowLooper.idleMainLooper();
        Future<CharSequence> hit = cache.getMessageTextAsync(message, "hit",
                (AsyncResult<CharSequence> result) -> delivered.add(result.getState() + " " + result.getResult()));
        assertTrue(hit.isDone());
        // The hit callback ran without another idle, so a hit is delivered before the method
        // returns.
        assertEquals(List.of("miss hello", "hit hello"), delivered);
        assertTrue(cache.isOwnMessage(message(POSTED_TEXT, MESSAGE_AUTHOR, "Me")));
        // "Me" counts as my own message, while a message by bob does not.
        assertFalse(cache.isOwnMessage(message));
    }
}
