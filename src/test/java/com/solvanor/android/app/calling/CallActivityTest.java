/*
 * Launches the call screen under Robolectric with different camera sets. It checks which camera
 * ControlUnit reports, the video statuses and the views' visibility, including after destroy and
 * relaunch.
 */
package com.solvanor.android.app.calling;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.solvanor.Conversation;
import com.solvanor.PROPKEY;
import com.solvanor.Video;
import com.solvanor.android.app.Launcher;
import com.solvanor.android.video.ControlUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    /**
     * A new call for each test: a signed-in account and a live dialog whose two videos start
     * AVAILABLE.
     */
    private final Launcher.Call call = new Launcher.Call(Conversation.LOCAL_LIVESTATUS.IM_LIVE);

    @Before
    public void setUp() {
        // ControlUnit is used through static calls, so its camera is reset before each test.
        ControlUnit.setCameraOff();
    }

    @Test
    public void startsVideoWithTheFrontCameraAndDetachesOnDestroy() {
        Launcher.addCamera(0, CAMERA_FACING_BACK);
        Launcher.addCamera(1, CAMERA_FACING_FRONT);
        ActivityController<CallActivity> controller = call.launch();
        // Id 1 is the front camera added above, so it was picked over the back one at id 0.
        assertEquals(1, ControlUnit.getCurrentCamera());
        assertEquals(Video.STATUS.RUNNING, call.myVideo.getStatusProp());
        assertEquals(Video.STATUS.RUNNING, call.theirVideo.getStatusProp());
        // The content frame's first child is the VideoCallView, and its first child is the
        // playback view.
        View playback = ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, playback.getVisibility());

        controller.destroy();
        // The status change after destroy must leave the view as it was.
        call.theirVideo.setProperty(PROPKEY.VIDEO_STATUS, Video.STATUS.NOT_AVAILABLE);
        assertEquals(View.VISIBLE, playback.getVisibility());
    }

    @Test
    public void aRelaunchedScreenShowsBothVideosAgain() {
        Launcher.addCamera(0, CAMERA_FACING_FRONT);
        // Destroys and then relaunches on the same call; the new screen must still show both
        // videos.
        call.launch().destroy();
        ViewGroup view = (ViewGroup) ((ViewGroup) call.launch().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
    }

    @Test
    public void startsWithTheBackCameraWithoutAFrontOne() {
        Launcher.addCamera(0, CAMERA_FACING_BACK);
        call.launch();
        assertEquals(0, ControlUnit.getCurrentCamera());
        assertEquals(Video.STATUS.RUNNING, call.myVideo.getStatusProp());
    }

    @Test
    public void startsWithoutVideoWithoutACamera() {
        call.launch();
        // -1 means no camera; the remote video still runs while ours stays AVAILABLE.
        assertEquals(-1, ControlUnit.getCurrentCamera());
        assertEquals(Video.STATUS.AVAILABLE, call.myVideo.getStatusProp());
        assertEquals(Video.STATUS.RUNNING, call.theirVideo.getStatusProp());
    }
}
