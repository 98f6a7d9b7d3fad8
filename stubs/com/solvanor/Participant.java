/*
 * Stand-in for the calling engine's participant object (see ObjectInterface). Its video is the
 * field "video", a Video.
 */
package com.solvanor;

public class Participant extends ObjectInterface {
    public enum VIDEO_STATUS {
        VIDEO_UNKNOWN, VIDEO_AVAILABLE, VIDEO_NOT_AVAILABLE
    }

    public enum DTMF {
    }

    public interface Listener {
        void onIncomingDTMF(Participant participant, DTMF dtmf);

        void onLiveSessionVideosChanged(Participant participant);
    }

    public void addListener(Listener listener) {
        record.typeListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        record.typeListeners.remove(listener);
    }

    public String getIdentityProp() {
        return get(PROPKEY.PARTICIPANT_IDENTITY, "");
    }

    public VIDEO_STATUS getVideoStatusProp() {
        return get(PROPKEY.PARTICIPANT_VIDEO_STATUS, VIDEO_STATUS.VIDEO_UNKNOWN);
    }

    public boolean getVideo(Video video) {
        return fill("video", video);
    }
}
