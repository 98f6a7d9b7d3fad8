/*
 * Stand-in for the calling engine's conversation object (see ObjectInterface). Its participants
 * are the field "participants", a Participant[]; its join blob the field "joinBlob"; its
 * database id the field "dbID".
 */
package com.solvanor;

import java.util.ArrayList;
import java.util.List;

public class Conversation extends ObjectInterface {
    public enum TYPE {
        DIALOG, CONFERENCE
    }

    public enum MY_STATUS {
        CONSUMER, RETIRED_FORCEFULLY, RETIRED_VOLUNTARILY
    }

    public enum LOCAL_LIVESTATUS {
        NONE, STARTING, RINGING_FOR_ME, IM_LIVE, ON_HOLD_LOCALLY, ON_HOLD_REMOTELY, RECENTLY_LIVE
    }

    public enum PARTICIPANTFILTER {
        ALL, MYSELF
    }

    public static final class ParticipantList {
        public final int[] m_participantObjectIDList;

        ParticipantList(int[] ids) {
            m_participantObjectIDList = ids;
        }
    }

    public String getIdentityProp() {
        return get(PROPKEY.CONVERSATION_IDENTITY, "");
    }

    public TYPE getTypeProp() {
        return get(PROPKEY.CONVERSATION_TYPE, TYPE.DIALOG);
    }

    public MY_STATUS getMyStatusProp() {
        return get(PROPKEY.CONVERSATION_MY_STATUS, MY_STATUS.CONSUMER);
    }

    public LOCAL_LIVESTATUS getLocalLiveStatusProp() {
        return get(PROPKEY.CONVERSATION_LOCAL_LIVESTATUS, LOCAL_LIVESTATUS.NONE);
    }

    public String getMetaTopicProp() {
        return get(PROPKEY.CONVERSATION_META_TOPIC, "");
    }

    public String getJoinBlob() {
        return get("joinBlob", "");
    }

    /**
     * MYSELF gives the participants whose identity is the signed-in account's name.
     */
    public ParticipantList getParticipants(PARTICIPANTFILTER filter) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Participant participant : get("participants", new Participant[0])) {
            if (filter == PARTICIPANTFILTER.ALL
                    || participant.getIdentityProp().equals(record.skyLib.getSignedInName())) {
                ids.add(participant.getObjectID());
            }
        }
        int[] list = new int[ids.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = ids.get(i);
        }
        return new ParticipantList(list);
    }
}
