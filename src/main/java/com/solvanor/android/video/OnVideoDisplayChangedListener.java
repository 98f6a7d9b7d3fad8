/*
 * Told when a participant's video, keyed by identity, changes status.
 */
package com.solvanor.android.video;

import com.solvanor.Video;

public interface OnVideoDisplayChangedListener {
    void onVideoDisplayChanged(String identity, Video.STATUS status);
}
