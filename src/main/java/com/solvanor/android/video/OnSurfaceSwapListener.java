/*
 * Told when the video surfaces swap, and whether the preview is now full.
 */
package com.solvanor.android.video;

public interface OnSurfaceSwapListener {
    void onSurfaceSwapped(boolean previewIsFull);
}
