/*
 * Stand-in for the calling engine's video object (see ObjectInterface): start() makes it RUNNING,
 * stop() STOPPING, and selectVideoSource records the source's path.
 */
package com.solvanor;

public class Video extends ObjectInterface {
    public enum STATUS {
        NOT_AVAILABLE, AVAILABLE, RUNNING, STOPPING, PAUSED, NOT_STARTED
    }

    public enum MEDIATYPE {
        MEDIA_VIDEO
    }

    public interface Listener {
    }

    public void addListener(Listener listener) {
        record.typeListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        record.typeListeners.remove(listener);
    }

    public STATUS getStatusProp() {
        return get(PROPKEY.VIDEO_STATUS, STATUS.NOT_AVAILABLE);
    }

    public void start() {
        setProperty(PROPKEY.VIDEO_STATUS, STATUS.RUNNING);
    }

    public void stop() {
        setProperty(PROPKEY.VIDEO_STATUS, STATUS.STOPPING);
    }

    public void selectVideoSource(MEDIATYPE mediaType, String name, String path, boolean preview) {
        setProperty(PROPKEY.VIDEO_DEVICE_PATH, path);
    }
}
