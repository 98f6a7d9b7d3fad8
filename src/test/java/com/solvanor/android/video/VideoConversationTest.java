/*
 * Robolectric tests that drive VideoConversation through a Launcher.Call, which plays the engine's
 * side. Each test changes properties on the call's conversation, video and participant objects and
 * then checks three things: the video statuses, the camera index recorded by the static
 * ControlUnit, and the visibility of the VideoCallView's playback and preview views. ControlUnit
 * state outlives a test, so each test first turns the camera off.
 */
package com.solvanor.android.video;

import static com.solvanor.Conversation.LOCAL_LIVESTATUS.IM_LIVE;
import static com.solvanor.Conversation.LOCAL_LIVESTATUS.NONE;
import static com.solvanor.Conversation.LOCAL_LIVESTATUS.ON_HOLD_LOCALLY;
import static com.solvanor.Conversation.LOCAL_LIVESTATUS.STARTING;
import static com.solvanor.Video.STATUS.AVAILABLE;
import static com.solvanor.Video.STATUS.NOT_AVAILABLE;
import static com.solvanor.Video.STATUS.PAUSED;
import static com.solvanor.Video.STATUS.RUNNING;
import static com.solvanor.Video.STATUS.STOPPING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.solvanor.Conversation;
import com.solvanor.ObjectInterface;
import com.solvanor.PROPKEY;
import com.solvanor.Participant;
import com.solvanor.Video;
import com.solvanor.android.app.Launcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoConversationTest {
    /**
     * Set by launch and reused by the assertions: the call holds the engine objects (conversation,
     * both videos, both participants) that the tests change.
     */
    private Launcher.Call call;
    private VideoCallView view;

    /**
     * The call screen over a dialog in the given live status, with a front camera.
     */
    private VideoConversation launch(Conversation.LOCAL_LIVESTATUS liveStatus) {
        // ControlUnit keeps the current camera in a static field across tests; resetting it to -1
        // means any camera index checked later was set in this test.
        ControlUnit.setCameraOff();
        Launcher.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        call = new Launcher.Call(liveStatus);
        // Takes the first child of the activity's content view; the cast throws if the launched
        // screen puts anything else there.
        view = (VideoCallView) ((ViewGroup) call.launch().get().findViewById(android.R.id.content)).getChildAt(0);
        return VideoConversation.getVideoConversation(call.skyLib, call.conversation);
    }

    @Test
    public void startsVideoBothWaysInALiveCall() {
        VideoConversation videoConversation = launch(IM_LIVE);
        assertEquals(RUNNING, call.myVideo.getStatusProp());
        assertEquals(RUNNING, call.theirVideo.getStatusProp());
        assertTrue(videoConversation.hasIncomingVideo() && videoConversation.hasOutcomeVideo());
        assertEquals(View.VISIBLE, view.playback.view.getVisibility());
        assertEquals(View.VISIBLE, view.preview.view.getVisibility());
        // Only a front camera was added, at index 0, so the back-camera check must be false.
        assertTrue(VideoConversation.hasFrontCamera());
        assertFalse(VideoConversation.hasBackCamera());
    }

    @Test
    public void isOnePerConversationAndStartsOnlyWhileACallIsUnderWay() {
        VideoConversation videoConversation = launch(NONE);
        // A second wrapper bound by the identity "alice" reads the same engine record as
        // call.conversation, so the same VideoConversation is expected; a newly created
        // conversation gets a new object id and so a different instance.
        Conversation same = new Conversation();
        call.skyLib.getConversationByIdentity("alice", same, false);
        assertSame(videoConversation, VideoConversation.getVideoConversation(call.skyLib, same));
        assertNotSame(videoConversation, VideoConversation.getVideoConversation(call.skyLib,
                call.skyLib.create(Conversation.class)));
        // With the live status NONE nothing starts, and their video stays AVAILABLE.
        assertFalse(videoConversation.isVideoRunning());
        assertEquals(AVAILABLE, call.theirVideo.getStatusProp());

        // Setting STARTING first is what lets startWithBackCamera start both videos; ControlUnit
        // then records index 0, the back camera.
        call.conversation.setProperty(PROPKEY.CONVERSATION_LOCAL_LIVESTATUS, STARTING);
        videoConversation.startWithBackCamera();
        assertEquals(0, ControlUnit.getCurrentCamera());
        assertEquals(RUNNING, call.myVideo.getStatusProp());
        assertEquals(RUNNING, call.theirVideo.getStatusProp());
    }

    @Test
    public void videoWaitsUntilItIsAvailable() {
        ControlUnit.setCameraOff();
        call = new Launcher.Call(IM_LIVE);
        // Their video is NOT_AVAILABLE and our participant's status is VIDEO_UNKNOWN before
        // launch, so launching has nothing to start.
        call.theirVideo.setProperty(PROPKEY.VIDEO_STATUS, NOT_AVAILABLE);
        call.me.setProperty(PROPKEY.PARTICIPANT_VIDEO_STATUS, Participant.VIDEO_STATUS.VIDEO_UNKNOWN);
        Launcher.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        VideoConversation videoConversation = VideoConversation.getVideoConversation(call.skyLib, call.conversation);
        call.launch();
        assertFalse(videoConversation.isVideoRunning());

        // setProperty tells the listeners on the same thread, so the change is already applied at
        // the next assertion.
        call.theirVideo.setProperty(PROPKEY.VIDEO_STATUS, AVAILABLE);
        assertEquals(RUNNING, call.theirVideo.getStatusProp());
        assertEquals(AVAILABLE, call.myVideo.getStatusProp());
        // Only our participant becoming VIDEO_AVAILABLE starts our video, and the front camera
        // (index 1) is selected.
        call.me.setProperty(PROPKEY.PARTICIPANT_VIDEO_STATUS, Participant.VIDEO_STATUS.VIDEO_AVAILABLE);
        assertEquals(RUNNING, call.myVideo.getStatusProp());
        assertEquals(1, ControlUnit.getCurrentCamera());
    }

    @Test
    public void withoutOurParticipantOnlyTheirVideoStarts() {
        ControlUnit.setCameraOff();
        Launcher.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        call = new Launcher.Call(IM_LIVE);
        // With only them listed, getParticipants(MYSELF) matches no one, so our video stays
        // AVAILABLE while theirs runs.
        call.conversation.setProperty("participants", new Participant[] {call.them});
        call.launch();
        assertEquals(RUNNING, call.theirVideo.getStatusProp());
        assertEquals(AVAILABLE, call.myVideo.getStatusProp());
    }

    @Test
    public void holdStopsOurVideoAndEndingTheCallStopsBoth() {
        VideoConversation videoConversation = launch(IM_LIVE);
        // A local hold stops only our video and hides the preview; going back to IM_LIVE restarts
        // it.
        call.conversation.setProperty(PROPKEY.CONVERSATION_LOCAL_LIVESTATUS, ON_HOLD_LOCALLY);
        assertEquals(STOPPING, call.myVideo.getStatusProp());
        assertEquals(RUNNING, call.theirVideo.getStatusProp());
        assertEquals(View.INVISIBLE, view.preview.view.getVisibility());
        call.conversation.setProperty(PROPKEY.CONVERSATION_LOCAL_LIVESTATUS, IM_LIVE);
        assertEquals(RUNNING, call.myVideo.getStatusProp());

        // Ending the call (NONE) stops both videos.
        call.conversation.setProperty(PROPKEY.CONVERSATION_LOCAL_LIVESTATUS, NONE);
        assertEquals(STOPPING, call.myVideo.getStatusProp());
        assertEquals(STOPPING, call.theirVideo.getStatusProp());
        assertFalse(videoConversation.isVideoRunning());
        // Its listeners are gone: available video no longer starts.
        call.theirVideo.setProperty(PROPKEY.VIDEO_STATUS, AVAILABLE);
        assertEquals(AVAILABLE, call.theirVideo.getStatusProp());
    }

    @Test
    public void ourVideoStoppedFromTheFarSideMaximizesTheirs() {
        VideoConversation videoConversation = launch(IM_LIVE);
        // Swaps the views first, so the later check shows the far side's stop undoing the swap.
        view.maximizePreview();
        call.myVideo.setProperty(PROPKEY.VIDEO_STATUS, STOPPING);
        assertTrue(videoConversation.isLocalVideoStoppedFromRemote());
        assertFalse(videoConversation.hasOutcomeVideo());
        assertFalse(view.viewsAreSwapped());
    }

    @Test
    public void theirVideoStoppingMaximizesOurs() {
        VideoConversation videoConversation = launch(IM_LIVE);
        // Their video pausing is answered by stopping it, and ours is maximized with the playback
        // hidden.
        call.theirVideo.setProperty(PROPKEY.VIDEO_STATUS, PAUSED);
        assertFalse(videoConversation.isLocalVideoStoppedFromRemote());
        assertEquals(STOPPING, call.theirVideo.getStatusProp());
        assertTrue(view.viewsAreSwapped());
        assertEquals(View.INVISIBLE, view.playback.view.getVisibility());
    }

    @Test
    public void camerasSelectTheSourceAndTheDisplayListenerHearsEachStatus() {
        VideoConversation videoConversation = launch(IM_LIVE);
        final List<Object> heard = new ArrayList<Object>();
        // Added after launch, so only changes made from here on are heard.
        call.myVideo.addListener(new ObjectInterface.Listener() {
            @Override
            public void onPropertyChange(ObjectInterface sender, PROPKEY propKey) {
                heard.add(propKey);
            }
        });
        // Each camera switch causes one selectVideoSource, so exactly two VIDEO_DEVICE_PATH
        // changes and no status change are expected.
        videoConversation.setRearCamera();
        assertEquals(0, ControlUnit.getCurrentCamera());
        videoConversation.setFrontCamera();
        assertEquals(1, ControlUnit.getCurrentCamera());
        assertEquals(List.of(PROPKEY.VIDEO_DEVICE_PATH, PROPKEY.VIDEO_DEVICE_PATH), heard);

        final List<String> shown = new ArrayList<String>();
        videoConversation.setOnVideoConversationDisplayChangedListener(new OnVideoDisplayChangedListener() {
            @Override
            public void onVideoDisplayChanged(String identity, Video.STATUS status) {
                shown.add(identity + " " + status);
            }
        });
        // The pause is reported, then the stop it causes ("alice STOPPING"); stop() then adds our
        // own "me STOPPING".
        call.theirVideo.setProperty(PROPKEY.VIDEO_STATUS, PAUSED);
        videoConversation.stop();
        assertEquals(List.of("alice PAUSED", "alice STOPPING", "me STOPPING"), shown);
    }

    @Test
    public void destroyDropsUiMessagesThatArriveAfterIt() throws InterruptedException {
        VideoConversation videoConversation = launch(IM_LIVE);
        // Changes the status off the main thread, as the engine would; join makes sure the change
        // happens before destroy.
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                call.theirVideo.setProperty(PROPKEY.VIDEO_STATUS, NOT_AVAILABLE);
            }
        });
        engine.start();
        engine.join();
        videoConversation.destroy();
        // Runs the UI work the change queued on the main looper; after destroy it must change
        // nothing, so the playback stays visible and unswapped.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view.playback.view.getVisibility());
        assertFalse(view.viewsAreSwapped());
    }
}
