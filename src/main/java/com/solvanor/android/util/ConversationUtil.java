/*
 * True whenever the conversation's local live status is anything but NONE.
 */
package com.solvanor.android.util;

import com.solvanor.Conversation;

public class ConversationUtil {
    public static boolean isCallInProgress(Conversation conversation) {
        return conversation.getLocalLiveStatusProp() != Conversation.LOCAL_LIVESTATUS.NONE;
    }
}
