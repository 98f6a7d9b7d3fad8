/*
 * Turns messages, chat topics, call events and push notifications into display text, and keeps
 * formatted results in the shared SpannedStringCache keyed by object id plus a stamp. Each cached
 * getter first computes a stamp: the edit or post timestamp for messages, a masked hash for
 * topics, or the push timestamp. It returns the cached text when the entry's stamp matches, and
 * otherwise formats and stores a fresh result. formatMessage picks a string resource by message
 * type and resolves author and participant names through SkyLib contact lookups, and
 * getMessageTextAsync runs the same formatting on the AsyncService. Call text is rebuilt on every
 * call and never cached.
 */
package com.solvanor.android.util.cache;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solvanor.Account;
import com.solvanor.Contact;
import com.solvanor.Conversation;
import com.solvanor.Message;
import com.solvanor.SkyLib;
import com.solvanor.Sms;
import com.solvanor.android.inject.AccountProvider;
import com.solvanor.android.push.PushMessage;
import com.solvanor.android.res.ChatText;
import com.solvanor.android.skylib.ObjectIdMap;
import com.solvanor.android.util.ContactUtil;
import com.solvanor.android.util.ConversationUtil;
import com.solvanor.android.util.FontUtility;
import com.solvanor.android.util.TimeUtil;
import com.solvanor.android.util.concurrent.ImmediateFuture;
import com.solvanor.async.AsyncCallback;
import com.solvanor.async.AsyncResult;
import com.solvanor.async.AsyncService;
import com.solvanor.async.CompletedAsyncResult;
import com.solvanor.raider.R;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@Singleton
public class FormattedMessageCache {
    private Context context;
    private AsyncService asyncService;
    private SpannedStringCache spannedStringCache;
    private ChatText chatText;
    private SkyLib skyLib;
    private AccountProvider accountProvider;
    private ContactUtil contactUtil;
    private TimeUtil timeUtil;
    private ObjectIdMap objectIdMap;
    private FontUtility fontUtility;


    @Inject
    public FormattedMessageCache(Context context, AsyncService asyncService,
                                 SpannedStringCache spannedStringCache,
                                 ChatText chatText, AccountProvider accountProvider,
                                 SkyLib skyLib, TimeUtil timeUtil, ObjectIdMap objectIdMap,
                                 ContactUtil contactUtil, FontUtility fontUtility ) {
        this.context = context;
        this.asyncService = asyncService;
        this.spannedStringCache = spannedStringCache;
        this.chatText = chatText;
        this.accountProvider = accountProvider;
        this.skyLib = skyLib;
        this.contactUtil = contactUtil;
        this.timeUtil = timeUtil;
        this.objectIdMap = objectIdMap;
        this.fontUtility = fontUtility;
    }


    /**
     * Builds the display text for one message according to its type, then stores it under the
     * message's object id with the given stamp, so the next lookup with an equal stamp is served
     * from the cache; types not listed fall through to formatBody on the raw XML body.
     */
    private CharSequence formatMessage(final Message message, final int stamp) {
        CharSequence result = null;
        Message.TYPE type = message.getTypeProp();
        switch (type) {
            case POSTED_EMOTE:
                result = chatText.formatResource(R.string.message_emote, getAuthorName(message), message
                        .getBodyXmlProp());
                break;

            case SET_METADATA:
                int key = message.getParamKeyProp();
                // Topic and name changes share one resource, with the new value taken from the
                // body.
                if (key == Message.SET_METADATA_KEY.SET_META_TOPIC.toInt()
                            || key == Message.SET_METADATA_KEY.SET_META_NAME.toInt()) {
                    result = chatText.formatResource(R.string.message_group_name_changed, getAuthorName
                            (message), message.getBodyXmlProp());
                } else if (key == Message.SET_METADATA_KEY.SET_META_PICTURE.toInt()) {
                    result = chatText.formatResource(R.string.message_group_picture_changed, getAuthorName
                            (message));
                }
                break;

            case ADDED_CONSUMERS:
                String users = "";
                // The identities property is a space-separated id list, so "id1 id2" produces two
                // contact lookups and a comma-joined pair of names.
                String[] addedIds = message.getIdentitiesProp().split(" ");
                if (addedIds != null && addedIds.length > 0) {
                    users = joinNames(addedIds);
                }
                result = chatText.formatResource(R.string.message_contact_added_to_chat, getAuthorName
                        (message), users);
                break;

            case RETIRED:
                result = chatText.formatResource(R.string.message_contact_left_chat, getAuthorName(message));
                break;

            // The spawned conversation is loaded by its guid so that its join blob can be put into
            // a join link, and an author equal to the account's skypename selects the "you
            // created" wording.
            case SPAWNED_CONFERENCE:
                Account account = accountProvider.get();
                Conversation conversation = new Conversation();
                skyLib.getConversationByIdentity(message.getConvoGuidProp(), conversation,
                        true);
                String conferenceUrl = "skype:?chat&amp;blob=" + conversation.getJoinBlob();
                if (message.getAuthorProp().equals(account.getSkypenameProp())) {
                    result = chatText.formatResource(R.string.message_you_created_separate_conference, conferenceUrl);
                } else {
                    result = chatText.formatResource(R.string.message_contact_created_separate_conference,
                            getAuthorName(message), conferenceUrl);
                }
                // When the user has left the spawned conversation the text gets the disabled
                // style; since this depends on live conversation state, needsFormatting never
                // reuses cached text for this type.
                Conversation.MY_STATUS myStatus = conversation.getMyStatusProp();
                if (myStatus == Conversation.MY_STATUS.RETIRED_VOLUNTARILY
                        || myStatus == Conversation.MY_STATUS.RETIRED_FORCEFULLY) {
                    if (result instanceof Spannable) {
                        fontUtility.applyDisabledStyle((Spannable) result);
                    }
                }
                break;

            case RETIRED_OTHERS:
                String removedNames = "";
                String[] removedIds = message.getIdentitiesProp().split(" ");
                if ((removedIds != null) && (removedIds.length > 0)) {
                    removedNames = joinNames(removedIds);
                }
                result = chatText.formatResource(R.string.message_contact_removed_from_chat, getAuthorName
                        (message), removedNames);
                break;

            case STARTED_LIVESESSION:
                SkyLib.LEAVE_REASON reason = message.getLeaveReasonProp();
                boolean isOwn = isOwnMessage(message);
                // Only an unanswered call from someone else reads as missed; the user's own
                // unanswered call is shown as an ordinary call.
                if (reason.equals(SkyLib.LEAVE_REASON.LIVE_NO_ANSWER) && !isOwn) {
                    result = context.getString(R.string.message_call_missed);
                } else {
                    result = context.getString(R.string.message_call);
                }
                break;

            case POSTED_VOICE_MESSAGE:
                result = context.getString(R.string.message_voice_message_sent);
                break;

            case POSTED_CONTACTS:
                result = context.getString(R.string.message_contact_received,
                        getAuthorName(message));
                break;

            case POSTED_SMS:
                String smsBody = null;
                Sms sms = new Sms();
                // Prefers the body of the attached Sms when getSMS fills it, and otherwise falls
                // back to the message's XML body.
                if (message.getSMS(sms)) {
                    smsBody = sms.getBodyProp();
                } else {
                    smsBody = message.getBodyXmlProp();
                }
                result = chatText.formatText(smsBody);
                break;

            case HAS_BIRTHDAY:
                result = chatText.formatResource(R.string.message_birthday_today, getAuthorName(message));
                break;

            case GRANTED_AUTH:
                result = chatText.formatResource(R.string.message_contact_request_accepted, getAuthorName(
                        message));
                break;

            default:
                result = chatText.formatBody(message.getBodyXmlProp(), 0);
                break;
        }
        spannedStringCache.put(message.getObjectID(), stamp, result);
        return result;
    }


    /**
     * Resolves each id to a display name through a fresh Contact filled by SkyLib, then joins the
     * names with ", " between them, so ids {a, b} give "NameA, NameB" with no leading separator.
     */
    private String joinNames(String[] ids) {
        String[] contacts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Contact contact = new Contact();
            skyLib.getContact(ids[i], contact);
            contacts[i] = contactUtil.getDisplayName(contact);
        }
        StringBuilder names = new StringBuilder();
        for (String name : contacts) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(name);
        }
        return names.toString();
    }


    /**
     * Returns true when the message has to be formatted again; a cached
     * conference message is always reformatted.
     */
    private static boolean needsFormatting(Message message, SpannedStringCache.Entry e, int stamp) {
        // A missing entry or a stamp change forces formatting; for example, text cached at stamp
        // 1000 is rebuilt once the message shows an edit stamp of 1200.
        if ( e != null && e.stamp == stamp ) {
            switch (message.getTypeProp()) {
                case SPAWNED_CONFERENCE:
                    return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Uses the display name carried on the message and falls back to a contact lookup by author id
     * only when that name is null or empty.
     */
    private String getAuthorName(Message message) {
        String name = message.getAuthorDisplaynameProp();
        if (TextUtils.isEmpty(name)) {
            Contact contact = new Contact();
            skyLib.getContact(message.getAuthorProp(), contact);
            name = contactUtil.getDisplayName(contact);
        }
        return name;
    }


    /**
     * Returns chat topic text formatted in a way suitable for display
     */
    public final CharSequence getTopicText(Conversation conversation) {
        SpannedStringCache.Entry e = spannedStringCache.getEntry(conversation.getObjectID());
        // Masking the sign bit keeps the stamp non-negative, so SpannedStringCache.put never
        // clamps it; a hash of -5 (0xFFFFFFFB) becomes 2147483643. A topic change alters the hash
        // and so invalidates the entry.
        long stamp = 0x7fffffff & conversation.getMetaTopicProp().hashCode();
        if ( e != null && e.stamp == stamp ) {
            return e.text;
        }

        CharSequence t = chatText.formatText(conversation.getMetaTopicProp());
        spannedStringCache.put(conversation.getObjectID(), stamp, t);
        return t;
    }


    /**
     * Returns message text formatted in a way suitable for display
     */
    public final CharSequence getMessageText(Message message) {
        SpannedStringCache.Entry e = spannedStringCache.getEntry(message.getObjectID());
        // An edit timestamp, when set, replaces the post timestamp, so editing a message
        // invalidates its cached text.
        int stamp = message.getEditTimestampProp() > 0 ? message.getEditTimestampProp() : message
                .getTimestampProp();
        if ( !needsFormatting(message, e, stamp) ) {
            return e.text;
        }
        return formatMessage(message, stamp);
    }


    /**
     * Returns call text formatted in a way suitable for display
     */
    public final CharSequence getCallText(Message message, boolean isMissedCallFormat) {
        // The param value holds the call duration, and any positive duration is rendered by
        // TimeUtil without the status lookups below.
        int duration = message.getParamValueProp();
        if (duration > 0) {
            return timeUtil.formatCallDuration(duration, isMissedCallFormat);
        }

        boolean isOwn = isOwnMessage(message);
        // Maps the message's database conversation id to a SkyLib object id, then fetches the
        // Conversation through ObjectIdMap.
        int conversationId = skyLib.findObjectByDbID(SkyLib.OBJECTTYPE.CONVERSATION, message.getConvoIdProp());
        Conversation conversation = objectIdMap.getObjectById(conversationId, Conversation.class);
        SkyLib.LEAVE_REASON reason = message.getLeaveReasonProp();

        // A call with no leave reason, an other-live-message value of 0 and a call still in
        // progress in its conversation is shown as outgoing or incoming, depending on who authored
        // the message.
        if (message.getOtherLiveMessage() == 0 && reason == SkyLib.LEAVE_REASON.LEAVE_REASON_NONE && ConversationUtil
                .isCallInProgress(conversation)) {
            if (isOwn) {
                return context.getString(R.string.message_call_outgoing);
            } else {
                return context.getString(R.string.message_call_incoming);
            }
        }

        // Outside one-to-one dialogs an unset reason is treated as a manual leave, which the
        // switch maps to the same text as LEAVE_REASON_NONE.
        if (conversation.getTypeProp() != Conversation.TYPE.DIALOG && reason == SkyLib.LEAVE_REASON.LEAVE_REASON_NONE) {
            reason = SkyLib.LEAVE_REASON.LIVE_MANUAL;
        }

        switch (reason) {
            case LIVE_NO_ANSWER:
                // An unanswered call placed by someone else yields an empty string instead of a
                // status line.
                if (isOwn) {
                    return context.getString(R.string.message_call_duration_no_answer);
                }
                return "";

            case LIVE_MANUAL:
            case LEAVE_REASON_NONE:
                return context.getString(R.string.message_call_duration_no_answer);

            case LIVE_BUSY:
                return context.getString(R.string.message_call_duration_busy);

            default:
                return context.getString(R.string.message_call_duration_failed);
        }
    }


    public final CharSequence getPushText(PushMessage pushMessage) {
        // The object id arrives as a decimal string, which is parsed as a long and narrowed to the
        // int cache key; a non-numeric id makes Long.parseLong throw NumberFormatException.
        int objectID = (int)Long.parseLong(pushMessage.getMessageInfo().getObjectId());
        SpannedStringCache.Entry e = spannedStringCache.getEntry(objectID);
        // The push timestamp is narrowed to int to serve as the stamp.
        int stamp = (int)pushMessage.getTimestamp();
        if ( e != null && e.stamp == stamp ) {
            return e.text;
        }

        CharSequence t = chatText.formatText(pushMessage.getBody());
        spannedStringCache.put(objectID, stamp, t);
        return t;
    }


    /**
     * On a cache hit the callback runs synchronously on the caller's thread with the payload, and
     * an already-completed future is returned. On a miss formatMessage runs on the AsyncService,
     * which receives the payload and callback. The stamp is captured before submission, so the
     * stored entry carries the stamp seen at call time.
     */
    public final <S> Future<CharSequence> getMessageTextAsync(final Message message,
                                                              final S payload,
                                                              AsyncCallback<CharSequence>
                                                                      callback) {
        SpannedStringCache.Entry e = spannedStringCache.getEntry(message.getObjectID());
        final int stamp = message.getEditTimestampProp() > 0 ? message.getEditTimestampProp() : message
                .getTimestampProp();
        if ( !needsFormatting(message, e, stamp) ) {
            if (callback != null) {
                AsyncResult<CharSequence> ar = new CompletedAsyncResult<CharSequence>(e
                        .text, payload);
                callback.done(ar);
            }
            return new ImmediateFuture<CharSequence>(e.text);
        }

        return asyncService.submit(new Callable<CharSequence>() {
            @Override
            public CharSequence call() throws Exception {
                return formatMessage(message, stamp);
            }
        }, payload, callback);
    }

    /**
     * Compares the author with the account's skypename ignoring case, so "Name" and "name" count
     * as the same author.
     */
    public final boolean isOwnMessage(Message message) {
        Account account = accountProvider.get();
        String author = message.getAuthorProp();
        String skypeName = account.getSkypenameProp();
        return author.equalsIgnoreCase(skypeName);
    }
}
