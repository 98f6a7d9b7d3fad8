/*
 * Stand-in for the video engine's device profile: a device with no GLES renderer, whose preview
 * is handed over as a Surface and whose camera gives landscape frames.
 */
package com.solvanor.android.video;

public class DeviceProfile {
    public static boolean useGLESPlaybackRenderer() {
        return false;
    }

    public static boolean useGLESPreviewRenderer() {
        return false;
    }

    public static boolean usesPreviewSurfaceHolder() {
        return false;
    }

    /**
     * Landscape frames have their sides swapped while the display is portrait (0 or 180 degrees).
     */
    public static boolean changePreviewDimensions(int camera, int degrees) {
        return degrees % 180 == 0;
    }
}
