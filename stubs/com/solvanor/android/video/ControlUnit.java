/*
 * Stand-in for the video engine's Java side, whose native renderer and camera can't be had here.
 * It keeps what the engine is told (registered views, the last value of each control command,
 * the camera in use) and reports states to its listeners; reportState is the engine's side.
 */
package com.solvanor.android.video;

import android.hardware.Camera;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ControlUnit {
    public interface StateListener {
        void onStateChanged(int category, int arg1, int arg2);
    }

    static final Map<Integer, Object> views = new ConcurrentHashMap<Integer, Object>();
    static final Map<Integer, Integer> commands = new ConcurrentHashMap<Integer, Integer>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
    private static final AtomicInteger nextViewId = new AtomicInteger(1);
    // -1 off, 0 back, 1 front
    private static volatile int currentCamera = -1;

    public static void sendControlCommand(int command, int arg1, int arg2) {
        commands.put(command, arg1);
    }

    public static int registerView(Object view, int viewType, int role) {
        int viewId = nextViewId.getAndIncrement();
        views.put(viewId, view);
        return viewId;
    }

    public static void unregisterView(int viewId, int viewType, int role) {
        views.remove(viewId);
    }

    public static void registerStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void unregisterStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Engine side: reports a state, such as a preview (272) or playback (288) frame size.
     */
    public static void reportState(int category, int arg1, int arg2) {
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(category, arg1, arg2);
        }
    }

    public static int getCurrentCamera() {
        return currentCamera;
    }

    public static void setRearCamera() {
        currentCamera = 0;
    }

    public static void setFrontCamera() {
        currentCamera = 1;
    }

    public static void setCameraOff() {
        currentCamera = -1;
    }

    public static boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static boolean hasCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }
}
