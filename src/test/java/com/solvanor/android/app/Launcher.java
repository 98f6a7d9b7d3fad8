package com.solvanor.android.app;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Injector;
import com.solvanor.Account;
import com.solvanor.Conversation;
import com.solvanor.PROPKEY;
import com.solvanor.Participant;
import com.solvanor.SkyLib;
import com.solvanor.Video;
import com.solvanor.android.app.calling.CallActivity;
import com.solvanor.android.video.ControlUnit;
import com.solvanor.android.video.VideoCallView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, the host here: the device has a front and a back camera, the
 * engine stand-in holds a signed-in account and a dialog in a live call with video on both sides,
 * and the call screen is launched for that dialog. Prints what the screen shows; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Plays the engine: signs in "me" and makes a dialog with "alice" in the given live status,
     * each participant with an available video.
     */
    public static class Call {
        public final SkyLib skyLib = injector().getInstance(SkyLib.class);
        public final Video myVideo = skyLib.create(Video.class, PROPKEY.VIDEO_STATUS, Video.STATUS.AVAILABLE);
        public final Video theirVideo = skyLib.create(Video.class, PROPKEY.VIDEO_STATUS, Video.STATUS.AVAILABLE);
        public final Participant me = participant("me", myVideo);
        public final Participant them = participant("alice", theirVideo);
        public final Conversation conversation;

        public Call(Conversation.LOCAL_LIVESTATUS liveStatus) {
            skyLib.signIn(skyLib.create(Account.class, "skypename", "me"));
            conversation = skyLib.create(Conversation.class, PROPKEY.CONVERSATION_IDENTITY, "alice",
                    PROPKEY.CONVERSATION_LOCAL_LIVESTATUS, liveStatus, "participants", new Participant[] {me, them});
        }

        private Participant participant(String identity, Video video) {
            return skyLib.create(Participant.class, PROPKEY.PARTICIPANT_IDENTITY, identity,
                    PROPKEY.PARTICIPANT_VIDEO_STATUS, Participant.VIDEO_STATUS.VIDEO_AVAILABLE, "video", video);
        }

        /**
         * Launches the call screen for the dialog.
         */
        public ActivityController<CallActivity> launch() {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class)
                    .putExtra(CallActivity.EXTRA_CONVERSATION_IDENTITY, "alice");
            return Robolectric.buildActivity(CallActivity.class, intent).setup();
        }
    }

    public static Injector injector() {
        return ((RaiderApplication) RuntimeEnvironment.getApplication()).getInjector();
    }

    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void start() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CallActivity activity = new Call(Conversation.LOCAL_LIVESTATUS.IM_LIVE).launch().get();
        ControlUnit.reportState(272, 640, 480);
        ControlUnit.reportState(288, 640, 480);
        ShadowLooper.idleMainLooper();

        VideoCallView view = (VideoCallView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Call screen " + view.getWidth() + "x" + view.getHeight());
        String[] names = view.viewsAreSwapped() ? new String[] {"preview", "playback"} : new String[] {"playback", "preview"};
        String[] roles = {"full view", "picture-in-picture"};
        for (int i = 0; i < 2; i++) {
            View child = view.getChildAt(i);
            System.out.println(roles[i] + " (" + names[i] + "): "
                    + (child.getVisibility() == View.VISIBLE ? "visible" : "hidden") + " at ["
                    + child.getLeft() + "," + child.getTop() + "][" + child.getRight() + "," + child.getBottom() + "]");
        }
    }
}
