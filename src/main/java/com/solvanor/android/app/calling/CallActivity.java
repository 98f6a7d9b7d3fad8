/*
 * Shows a call's video. onCreate looks up the conversation whose identity the intent carries,
 * wraps it in a VideoConversation tied to a new VideoCallView, and starts video with the best
 * camera available. onDestroy tears that conversation down again.
 */
package com.solvanor.android.app.calling;

import android.app.Activity;
import android.os.Bundle;

import com.solvanor.Conversation;
import com.solvanor.SkyLib;
import com.solvanor.android.app.RaiderApplication;
import com.solvanor.android.video.VideoCallView;
import com.solvanor.android.video.VideoConversation;

/**
 * The call screen: the video of the conversation named in the intent.
 */
public class CallActivity extends Activity {
    public static final String EXTRA_CONVERSATION_IDENTITY = "conversationIdentity";
    private VideoConversation videoConversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoCallView view = new VideoCallView(this);
        setContentView(view);
        SkyLib skyLib = ((RaiderApplication) getApplication()).getInjector().getInstance(SkyLib.class);
        Conversation conversation = new Conversation();
        // The empty Conversation is handed to the lookup and used afterwards as the result; the
        // false flag is passed through as it stands.
        skyLib.getConversationByIdentity(getIntent().getStringExtra(EXTRA_CONVERSATION_IDENTITY), conversation, false);
        videoConversation = VideoConversation.getVideoConversation(skyLib, conversation);
        videoConversation.attachView(view);
        // Front camera first, then back, else no local camera at all; CallActivityTest checks each
        // of the three cases by the camera id chosen.
        if (VideoConversation.hasFrontCamera()) {
            videoConversation.startWithFrontCamera();
        } else if (VideoConversation.hasBackCamera()) {
            videoConversation.startWithBackCamera();
        } else {
            videoConversation.startWithoutVideo();
        }
    }

    @Override
    protected void onDestroy() {
        // After this, later video status changes no longer touch the view, as CallActivityTest
        // checks.
        videoConversation.destroy();
        super.onDestroy();
    }
}
