/*
 * Stand-in for the calling engine's chat message object (see ObjectInterface). Its SMS is the
 * field "sms", an Sms; the id of another live message the field "otherLiveMessage".
 */
package com.solvanor;

public class Message extends ObjectInterface {
    public enum TYPE {
        POSTED_TEXT, POSTED_EMOTE, SET_METADATA, ADDED_CONSUMERS, RETIRED, SPAWNED_CONFERENCE,
        RETIRED_OTHERS, STARTED_LIVESESSION, POSTED_VOICE_MESSAGE, POSTED_CONTACTS, POSTED_SMS,
        HAS_BIRTHDAY, GRANTED_AUTH
    }

    public enum SET_METADATA_KEY {
        SET_META_NAME(PROPKEY.CONVERSATION_META_NAME),
        SET_META_TOPIC(PROPKEY.CONVERSATION_META_TOPIC),
        SET_META_PICTURE(PROPKEY.CONVERSATION_META_PICTURE);

        private final PROPKEY key;

        SET_METADATA_KEY(PROPKEY key) {
            this.key = key;
        }

        public int toInt() {
            return key.toInt();
        }
    }

    public TYPE getTypeProp() {
        return get(PROPKEY.MESSAGE_TYPE, TYPE.POSTED_TEXT);
    }

    public String getBodyXmlProp() {
        return get(PROPKEY.MESSAGE_BODY_XML, "");
    }

    public String getAuthorProp() {
        return get(PROPKEY.MESSAGE_AUTHOR, "");
    }

    public String getAuthorDisplaynameProp() {
        return get(PROPKEY.MESSAGE_AUTHOR_DISPLAYNAME, "");
    }

    public String getIdentitiesProp() {
        return get(PROPKEY.MESSAGE_IDENTITIES, "");
    }

    public String getConvoGuidProp() {
        return get(PROPKEY.MESSAGE_CONVO_GUID, "");
    }

    public int getConvoIdProp() {
        return get(PROPKEY.MESSAGE_CONVO_ID, 0);
    }

    public int getParamKeyProp() {
        return get(PROPKEY.MESSAGE_PARAM_KEY, 0);
    }

    public int getParamValueProp() {
        return get(PROPKEY.MESSAGE_PARAM_VALUE, 0);
    }

    public int getTimestampProp() {
        return get(PROPKEY.MESSAGE_TIMESTAMP, 0);
    }

    public int getEditTimestampProp() {
        return get(PROPKEY.MESSAGE_EDIT_TIMESTAMP, 0);
    }

    public SkyLib.LEAVE_REASON getLeaveReasonProp() {
        return get(PROPKEY.MESSAGE_LEAVEREASON, SkyLib.LEAVE_REASON.LEAVE_REASON_NONE);
    }

    public int getOtherLiveMessage() {
        return get("otherLiveMessage", 0);
    }

    public boolean getSMS(Sms sms) {
        return fill("sms", sms);
    }
}
