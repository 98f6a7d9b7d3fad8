/*
 * Immutable holder of a push's body, timestamp and object id, with the id kept in a nested
 * MessageInfo built once in the constructor.
 */
package com.solvanor.android.push;

/**
 * A received push notification's data.
 */
public class PushMessage {
    private final String body;
    /**
     * Taken as given by the caller; no unit is checked here.
     */
    private final long timestamp;
    private final MessageInfo messageInfo;

    public PushMessage(String body, long timestamp, String objectId) {
        this.body = body;
        this.timestamp = timestamp;
        this.messageInfo = new MessageInfo(objectId);
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public static class MessageInfo {
        private final String objectId;

        /**
         * Only code in this package can build one; PushMessage does so in its own constructor.
         */
        MessageInfo(String objectId) {
            this.objectId = objectId;
        }

        /**
         * The message's object id, as a decimal string.
         */
        public String getObjectId() {
            return objectId;
        }
    }
}
