/*
 * Tracks the video state of one call conversation and drives an attached VideoCallView from it.
 * Instances live one per conversation object ID in a static map, and each registers itself as a
 * listener on the conversation, on the local and remote participants and on their video objects.
 * Property-change callbacks for live status, participant video status and video status start or
 * stop outgoing and incoming video and request view actions. runInUIThread performs an action at
 * once on the main thread or posts it to a main-looper Handler whose handleMessage performs it
 * later. The public start and stop calls and these callbacks share the running, destroyed and
 * in-call-view flags, and view actions are only requested while attachView has set a view that
 * destroy has not cleared.
 */
package com.solvanor.android.video;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.solvanor.Conversation;
import com.solvanor.ObjectInterface;
import com.solvanor.PROPKEY;
import com.solvanor.Participant;
import com.solvanor.SkyLib;
import com.solvanor.Video;

public class VideoConversation
  implements Handler.Callback, ObjectInterface.Listener, Participant.Listener, Video.Listener
{
  /**
   * Action codes are 10–40 for outgoing video (preview) and 110–140 for incoming video (player).
   * They are posted as Handler message codes.
   */
  private static final int HIDE_INCOMING = 110;
  private static final int HIDE_OUTGOING = 10;
  private static final int MAXIMIZE_INCOMING = 130;
  private static final int MAXIMIZE_OUTGOING = 30;
  private static final int NOTIFY_INCOMING_CHANGED = 140;
  private static final int NOTIFY_OUTGOING_CHANGED = 40;
  private static final int SHOW_INCOMING = 120;
  private static final int SHOW_OUTGOING = 20;
  private static final String TAG = "VideoHost_VideoConversation";
  /**
   * Keyed by conversation object ID. getVideoConversation fills it under the class lock, and
   * clearConversation removes the entry from the shutdown hook.
   */
  private static SparseArray<VideoConversation> conversationMap = new SparseArray<VideoConversation>();
  private Conversation conversation;
  private OnVideoDisplayChangedListener displayListener;
  private Handler handler;
  /**
   * These two flags record whether this class started each video. They are separate from the Video
   * status property that hasIncomingVideo and hasOutcomeVideo read.
   */
  private boolean isMyVideoRunning = false;
  private boolean isTheirVideoRunning = false;
  /**
   * Set by destroy and cleared by start, so that after a new view is attached the start methods
   * repeat their show steps for videos that are already running.
   */
  private boolean isUIDestroyed = false;
  /**
   * Set when start succeeds and cleared when the live status becomes NONE. Incoming video is
   * started automatically on an AVAILABLE or VIDEO_AVAILABLE event only while this is true.
   */
  private boolean isUIInCallView = false;
  /**
   * Set when the outgoing video reports STOPPING while this class had it running, and cleared when
   * startMyVideo starts it again.
   */
  private boolean localVideoStoppedFromRemote = false;
  private Participant me;
  private Video myVideo;
  private SkyLib skylib;
  private boolean startSelfVideoWhenAvailable = false;
  /**
   * Holds the previous live status so that handleLocalLiveStatusChange can tell a return from hold
   * apart from a fresh IM_LIVE.
   */
  private Conversation.LOCAL_LIVESTATUS storedLiveStatus;
  private Video theirVideo;
  private Participant them;
  private VideoCallView videoCallView;
  
  /**
   * Participant listeners are attached before the conversation listener. The Handler uses the main
   * looper with this object as its callback, so posted action codes reach handleMessage on the UI
   * thread.
   */
  private VideoConversation(SkyLib skylib, Conversation conversation)
  {
    this.skylib = skylib;
    this.conversation = conversation;
    initializeParticipantListeners(conversation);
    conversation.addListener(this);
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        VideoConversation.this.clearConversation();
      }
    });
    this.handler = new Handler(Looper.getMainLooper(), this);
  }
  
  /**
   * The stored status is overwritten only after the switch, so the IM_LIVE case compares against
   * the previous value. For example, ON_HOLD_LOCALLY followed by IM_LIVE restarts with the current
   * camera, but STARTING followed by IM_LIVE does not. Hold stops only outgoing video, because
   * stop() calls stopMyVideo alone.
   */
  private void handleLocalLiveStatusChange(Conversation.LOCAL_LIVESTATUS liveStatus)
  {
    switch (liveStatus)
    {
    case STARTING: 
    case RINGING_FOR_ME: 
      // Resolves me and them again from the participant list as it is now.
      initializeParticipantListeners(this.conversation);
      break;
    case IM_LIVE: 
      // resume video only when coming back from hold
      if ((this.storedLiveStatus == Conversation.LOCAL_LIVESTATUS.ON_HOLD_LOCALLY) || (this.storedLiveStatus == Conversation.LOCAL_LIVESTATUS.ON_HOLD_REMOTELY)) {
        start(ControlUnit.getCurrentCamera());
      }
      break;
    case ON_HOLD_LOCALLY: 
    case ON_HOLD_REMOTELY: 
      stop();
      break;
    case NONE: 
      stopMyVideo();
      stopTheirVideo();
      // Nulling the participants and videos makes the next start look them up again.
      clearParticipantAndVideoListeners();
      this.isUIInCallView = false;
      break;
    default: 
      break;
    }
    this.storedLiveStatus = liveStatus;
  }
  
  /**
   * Runs from the shutdown hook registered in the constructor.
   */
  private void clearConversation()
  {
    clearParticipantAndVideoListeners();
    this.conversation.removeListener(this);
    conversationMap.remove(this.conversation.getObjectID());
  }
  
  /**
   * Each object is unregistered under both listener interfaces it was added with, then nulled.
   */
  private void clearParticipantAndVideoListeners()
  {
    if (this.me != null)
    {
      this.me.removeListener((Participant.Listener)this);
      this.me.removeListener((ObjectInterface.Listener)this);
      this.me = null;
    }
    if (this.myVideo != null)
    {
      this.myVideo.removeListener((Video.Listener)this);
      this.myVideo.removeListener((ObjectInterface.Listener)this);
      this.myVideo = null;
    }
    if (this.them != null)
    {
      this.them.removeListener((Participant.Listener)this);
      this.them.removeListener((ObjectInterface.Listener)this);
      this.them = null;
    }
    if (this.theirVideo != null)
    {
      this.theirVideo.removeListener((Video.Listener)this);
      this.theirVideo.removeListener((ObjectInterface.Listener)this);
      this.theirVideo = null;
    }
  }
  
  /**
   * 1 selects front and 0 selects rear. Any other value leaves the camera as it is.
   */
  private void configureSelectedCamera(int camera)
  {
    if (camera == 1) {
      setFrontCamera();
    } else if (camera == 0) {
      setRearCamera();
    }
  }
  
  /**
   * Returns the first participant, under the ALL filter, whose identity equals the given one. It
   * returns null when the conversation is null or nothing matches. initializeParticipantListeners
   * passes the conversation's own identity to find the remote side.
   */
  private Participant findParticipantByIdentity(Conversation conversation, String identity)
  {
    if (conversation != null)
    {
      for (int participantId : conversation.getParticipants(Conversation.PARTICIPANTFILTER.ALL).m_participantObjectIDList)
      {
        // A fresh Participant is filled by skylib.getParticipant. When that returns false the ID
        // is skipped.
        Participant participant = new Participant();
        if ((this.skylib.getParticipant(participantId, participant)) && (participant.getIdentityProp().equals(identity))) {
          return participant;
        }
      }
    }
    return null;
  }
  
  /**
   * Returns the first participant under the MYSELF filter that skylib can fetch, or null.
   */
  private Participant getMe(Conversation conversation)
  {
    if (conversation != null)
    {
      for (int participantId : conversation.getParticipants(Conversation.PARTICIPANTFILTER.MYSELF).m_participantObjectIDList)
      {
        Participant participant = new Participant();
        if (this.skylib.getParticipant(participantId, participant)) {
          return participant;
        }
      }
    }
    return null;
  }
  
  /**
   * The class lock makes concurrent callers for the same conversation get one shared instance. The
   * map is recreated if it has been set to null.
   */
  public static VideoConversation getVideoConversation(SkyLib skylib, Conversation conversation)
  {
    synchronized (VideoConversation.class)
    {
      if (conversationMap == null) {
        conversationMap = new SparseArray<VideoConversation>();
      }
      VideoConversation videoConversation = conversationMap.get(conversation.getObjectID());
      if (videoConversation == null)
      {
        videoConversation = new VideoConversation(skylib, conversation);
        conversationMap.put(conversation.getObjectID(), videoConversation);
      }
      return videoConversation;
    }
  }
  
  public static boolean hasBackCamera()
  {
    synchronized (VideoConversation.class)
    {
      return ControlUnit.hasBackCamera();
    }
  }
  
  public static boolean hasFrontCamera()
  {
    synchronized (VideoConversation.class)
    {
      return ControlUnit.hasFrontCamera();
    }
  }
  
  private void initializeParticipantListeners(Conversation conversation)
  {
    this.me = getMe(conversation);
    if (this.me != null)
    {
      this.me.addListener((Participant.Listener)this);
      this.me.addListener((ObjectInterface.Listener)this);
    }
    this.them = findParticipantByIdentity(conversation, conversation.getIdentityProp());
    if (this.them != null)
    {
      this.them.addListener((Participant.Listener)this);
      this.them.addListener((ObjectInterface.Listener)this);
    }
  }
  
  /**
   * Reads the live status property rather than this class's own running flags.
   */
  private boolean isVideoRunning(Video video)
  {
    return (video != null) && (video.getStatusProp() == Video.STATUS.RUNNING);
  }
  
  /**
   * Sends the outgoing notify first whenever a display listener is set. On STOPPING, if this class
   * had the video running, it marks the stop as coming from remote and hides the preview. Then, if
   * incoming video runs and a view is attached, it maximizes the player after dropping any queued
   * maximize, so that only one is pending.
   */
  private void onMyVideoStatusChanged()
  {
    Video.STATUS status = this.myVideo.getStatusProp();
    if (status == null) {
      return;
    }
    if (this.displayListener != null) {
      runInUIThread(NOTIFY_OUTGOING_CHANGED);
    }
    switch (status)
    {
    case STOPPING: 
      if (this.isMyVideoRunning)
      {
        this.localVideoStoppedFromRemote = true;
        stopMyVideo();
      }
      if ((this.isTheirVideoRunning) && (this.videoCallView != null))
      {
        if (this.handler.hasMessages(MAXIMIZE_INCOMING)) {
          this.handler.removeMessages(MAXIMIZE_INCOMING);
        }
        runInUIThread(MAXIMIZE_INCOMING);
        return;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * AVAILABLE starts incoming video only once start has put the UI in call view. The four
   * stopped-like statuses stop incoming video and give the full area to the preview if outgoing
   * video is running.
   */
  private void onTheirVideoStatusChanged()
  {
    Video.STATUS status = this.theirVideo.getStatusProp();
    if (status == null) {
      return;
    }
    if (this.displayListener != null) {
      runInUIThread(NOTIFY_INCOMING_CHANGED);
    }
    switch (status)
    {
    case AVAILABLE: 
      if (this.isUIInCallView)
      {
        startTheirVideo();
        return;
      }
      break;
    case PAUSED: 
    case NOT_AVAILABLE: 
    case NOT_STARTED: 
    case STOPPING: 
      if (this.isTheirVideoRunning) {
        stopTheirVideo();
      }
      if ((this.isMyVideoRunning) && (this.videoCallView != null))
      {
        runInUIThread(MAXIMIZE_OUTGOING);
        return;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Callers check videoCallView before requesting view actions and displayListener before
   * requesting notify actions. A notify posted from another thread is dropped in handleMessage if
   * no view is attached by the time it runs.
   */
  private void performUIAction(int action)
  {
    switch (action)
    {
    case HIDE_OUTGOING: 
      this.videoCallView.previewHide();
      return;
    case SHOW_OUTGOING: 
      this.videoCallView.previewShow();
      return;
    case MAXIMIZE_OUTGOING: 
      this.videoCallView.maximizePreview();
      return;
    case NOTIFY_OUTGOING_CHANGED: 
      if ((this.me != null) && (this.myVideo != null)) {
        this.displayListener.onVideoDisplayChanged(this.me.getIdentityProp(), this.myVideo.getStatusProp());
      }
      return;
    case HIDE_INCOMING: 
      this.videoCallView.playerHide();
      return;
    case SHOW_INCOMING: 
      this.videoCallView.playerShow();
      return;
    case MAXIMIZE_INCOMING: 
      this.videoCallView.maximizePlayer();
      return;
    case NOTIFY_INCOMING_CHANGED: 
      if ((this.them != null) && (this.theirVideo != null)) {
        this.displayListener.onVideoDisplayChanged(this.them.getIdentityProp(), this.theirVideo.getStatusProp());
      }
      return;
    default: 
      return;
    }
  }
  
  /**
   * On the main thread the action runs synchronously, so it keeps its order relative to the
   * surrounding code. From any other thread, such as a listener callback thread, it is queued as a
   * message whose what field is the action code.
   */
  private void runInUIThread(int action)
  {
    if (Looper.getMainLooper().getThread() == Thread.currentThread())
    {
      performUIAction(action);
      return;
    }
    this.handler.sendMessage(this.handler.obtainMessage(action, null));
  }
  
  /**
   * The preview is maximized only when no incoming video is running. Otherwise the player keeps
   * the main area and the preview is just shown.
   */
  private void showPreviewVideo()
  {
    if (this.videoCallView != null)
    {
      if (!this.isTheirVideoRunning) {
        runInUIThread(MAXIMIZE_OUTGOING);
      }
      runInUIThread(SHOW_OUTGOING);
    }
  }
  
  /**
   * Does nothing unless the live status is IM_LIVE, STARTING or RINGING_FOR_ME. Incoming video is
   * started before outgoing video. A camera of -1 from startWithoutVideo starts only the incoming
   * side, but still marks the UI as in call view.
   */
  private void start(int camera)
  {
    synchronized (this)
    {
      Conversation.LOCAL_LIVESTATUS liveStatus = this.conversation.getLocalLiveStatusProp();
      if ((liveStatus == Conversation.LOCAL_LIVESTATUS.IM_LIVE) || (liveStatus == Conversation.LOCAL_LIVESTATUS.STARTING) || (liveStatus == Conversation.LOCAL_LIVESTATUS.RINGING_FOR_ME))
      {
        startTheirVideo();
        startMyVideo(camera);
        this.isUIInCallView = true;
        // Cleared only after both starts. After destroy(), a restart therefore shows both videos
        // again on the new view even if they are still running.
        this.isUIDestroyed = false;
      }
    }
  }
  
  /**
   * Looks up the local video lazily and selects the camera before starting it.
   */
  private void startMyVideo(int camera)
  {
    synchronized (this)
    {
      // -1 means no camera. A running video is not started twice unless the view was destroyed;
      // then the show steps are repeated on the new view.
      if ((camera != -1) && ((!this.isMyVideoRunning) || (this.isUIDestroyed)))
      {
        if ((this.myVideo == null) && (this.me != null)) {
          this.myVideo = tryGetVideo(this.me);
        }
        // Through setFrontCamera or setRearCamera this updates ControlUnit and, if myVideo exists,
        // selects its source before the start call.
        configureSelectedCamera(camera);
        Participant.VIDEO_STATUS videoStatus = this.me != null ? this.me.getVideoStatusProp() : null;
        // Any status other than VIDEO_AVAILABLE or VIDEO_UNKNOWN does nothing, as does a missing
        // participant.
        if ((this.myVideo != null) && (videoStatus == Participant.VIDEO_STATUS.VIDEO_AVAILABLE))
        {
          this.myVideo.start();
          this.isMyVideoRunning = true;
          this.localVideoStoppedFromRemote = false;
          showPreviewVideo();
        }
        else if (videoStatus == Participant.VIDEO_STATUS.VIDEO_UNKNOWN)
        {
          // start once the participant reports its video as available
          this.startSelfVideoWhenAvailable = true;
        }
      }
    }
  }
  
  /**
   * Returns early only when incoming video is running and the view has not been destroyed. The
   * participant and their video are resolved lazily, because they may still be null after a NONE
   * live status.
   */
  private void startTheirVideo()
  {
    synchronized (this)
    {
      if ((this.isTheirVideoRunning) && (!this.isUIDestroyed)) {
        return;
      }
      if (this.theirVideo == null)
      {
        if ((this.them == null) && (this.conversation != null)) {
          this.them = findParticipantByIdentity(this.conversation, this.conversation.getIdentityProp());
        }
        if (this.them != null) {
          this.theirVideo = tryGetVideo(this.them);
        }
      }
      startTheirVideoAsPerVideoStatus();
    }
  }
  
  /**
   * Starts only when the status is AVAILABLE or RUNNING. Otherwise the flag stays false, so a
   * later AVAILABLE status or a VIDEO_AVAILABLE property event can start the video. A queued
   * MAXIMIZE_INCOMING is removed before a new one is sent, to avoid a duplicate.
   */
  private void startTheirVideoAsPerVideoStatus()
  {
    if (this.theirVideo != null)
    {
      Video.STATUS status = this.theirVideo.getStatusProp();
      if ((status == Video.STATUS.AVAILABLE) || (status == Video.STATUS.RUNNING))
      {
        this.theirVideo.start();
        if (this.videoCallView != null)
        {
          runInUIThread(SHOW_INCOMING);
          if (this.handler.hasMessages(MAXIMIZE_INCOMING)) {
            this.handler.removeMessages(MAXIMIZE_INCOMING);
          }
          runInUIThread(MAXIMIZE_INCOMING);
        }
        this.isTheirVideoRunning = true;
      }
    }
  }
  
  /**
   * Registers this object on the new video under both interfaces, so its status changes reach
   * onPropertyChange. Returns null when the participant has no video to bind.
   */
  private Video tryGetVideo(Participant participant)
  {
    if (participant == null) {
      return null;
    }
    Video video = new Video();
    if (participant.getVideo(video))
    {
      video.addListener((ObjectInterface.Listener)this);
      video.addListener((Video.Listener)this);
      return video;
    }
    return null;
  }
  
  /**
   * Only stores the reference. Running videos are not shown on the new view until a start call
   * repeats the show steps.
   */
  public void attachView(VideoCallView videoCallView)
  {
    this.videoCallView = videoCallView;
  }
  
  /**
   * Also drops the display listener, so notify actions stop until a new listener is set.
   */
  public void destroy()
  {
    synchronized (this)
    {
      this.isUIDestroyed = true;
      this.videoCallView = null;
      this.displayListener = null;
    }
  }
  
  /**
   * Returns true to mark the message as handled, even when it is dropped because no view is
   * attached.
   */
  public boolean handleMessage(Message message)
  {
    if (this.videoCallView != null)
    {
      performUIAction(message.what);
    }
    return true;
  }
  
  public boolean hasIncomingVideo()
  {
    return isVideoRunning(this.theirVideo);
  }
  
  public boolean hasOutcomeVideo()
  {
    return isVideoRunning(this.myVideo);
  }
  
  public boolean isLocalVideoStoppedFromRemote()
  {
    return this.localVideoStoppedFromRemote;
  }
  
  /**
   * Based on this class's running flags, not on the video status properties.
   */
  public boolean isVideoRunning()
  {
    return (this.isTheirVideoRunning) || (this.isMyVideoRunning);
  }
  
  public void onIncomingDTMF(Participant participant, Participant.DTMF dtmf) {}
  
  public void onLiveSessionVideosChanged(Participant participant)
  {
  }
  
  /**
   * Dispatches on the property key. A participant video status event may start incoming video, run
   * a deferred outgoing start or reselect the camera source. A video status event is routed by
   * object ID, and a live status event goes to handleLocalLiveStatusChange.
   */
  public void onPropertyChange(ObjectInterface sender, PROPKEY propKey)
  {
    if (propKey == PROPKEY.PARTICIPANT_VIDEO_STATUS)
    {
      Participant participant = (Participant)sender;
      // The remote participant is checked first. A match returns whatever its status is, so the
      // local-participant branch is never reached for it.
      if ((this.them != null) && (participant.getObjectID() == this.them.getObjectID()))
      {
        switch (this.them.getVideoStatusProp())
        {
        case VIDEO_AVAILABLE: 
          if (this.isUIInCallView) {
            startTheirVideo();
          }
          return;
        default: 
          return;
        }
      }
      if ((this.me != null) && (participant.getObjectID() == this.me.getObjectID()) && (this.me.getVideoStatusProp() == Participant.VIDEO_STATUS.VIDEO_AVAILABLE))
      {
        if (this.myVideo == null)
        {
          this.myVideo = tryGetVideo(this.me);
          if (this.myVideo == null)
          {
            Log.w(TAG, "onPropertyChange: no myVideo");
            return;
          }
        }
        // A start that was deferred under VIDEO_UNKNOWN runs now with the current camera, and the
        // flag is cleared after the call.
        if (this.startSelfVideoWhenAvailable)
        {
          startMyVideo(ControlUnit.getCurrentCamera());
          this.startSelfVideoWhenAvailable = false;
          return;
        }
        // Otherwise the source is reselected to match the current camera, with the same arguments
        // setFrontCamera and setRearCamera use. Any other camera value selects nothing.
        if (ControlUnit.getCurrentCamera() == 1)
        {
          this.myVideo.selectVideoSource(Video.MEDIATYPE.MEDIA_VIDEO, "FRONT CAMERA", "/FRONT", true);
          return;
        }
        if (ControlUnit.getCurrentCamera() == 0) {
          this.myVideo.selectVideoSource(Video.MEDIATYPE.MEDIA_VIDEO, "BACK CAMERA", "/BACK", true);
        }
      }
      return;
    }
    if (propKey == PROPKEY.VIDEO_STATUS)
    {
      Video video = (Video)sender;
      if ((this.myVideo != null) && (video.getObjectID() == this.myVideo.getObjectID()))
      {
        onMyVideoStatusChanged();
        return;
      }
      if ((this.theirVideo != null) && (video.getObjectID() == this.theirVideo.getObjectID()))
      {
        onTheirVideoStatusChanged();
        return;
      }
    }
    else if (propKey == PROPKEY.CONVERSATION_LOCAL_LIVESTATUS)
    {
      handleLocalLiveStatusChange(this.conversation.getLocalLiveStatusProp());
      return;
    }
  }
  
  /**
   * Only updates ControlUnit. The source of myVideo and the running flag are left unchanged.
   */
  public void setCameraOff()
  {
    synchronized (this)
    {
      ControlUnit.setCameraOff();
    }
  }
  
  public void setFrontCamera()
  {
    synchronized (this)
    {
      ControlUnit.setFrontCamera();
      if (this.myVideo != null) {
        this.myVideo.selectVideoSource(Video.MEDIATYPE.MEDIA_VIDEO, "FRONT CAMERA", "/FRONT", true);
      }
    }
  }
  
  public void setOnVideoConversationDisplayChangedListener(OnVideoDisplayChangedListener displayListener)
  {
    this.displayListener = displayListener;
  }
  
  public void setRearCamera()
  {
    synchronized (this)
    {
      ControlUnit.setRearCamera();
      if (this.myVideo != null) {
        this.myVideo.selectVideoSource(Video.MEDIATYPE.MEDIA_VIDEO, "BACK CAMERA", "/BACK", true);
      }
    }
  }
  
  public void startWithBackCamera()
  {
    synchronized (this)
    {
      start(0);
    }
  }
  
  public void startWithFrontCamera()
  {
    synchronized (this)
    {
      start(1);
    }
  }
  
  public void startWithoutVideo()
  {
    synchronized (this)
    {
      start(-1);
    }
  }
  
  /**
   * Stops only the outgoing video. Incoming video keeps running.
   */
  public void stop()
  {
    synchronized (this)
    {
      stopMyVideo();
    }
  }
  
  /**
   * When the flag was set and a view is attached, the preview is hidden whether or not myVideo
   * exists.
   */
  public void stopMyVideo()
  {
    synchronized (this)
    {
      if (!this.isMyVideoRunning) {
        return;
      }
      if (this.myVideo != null)
      {
        this.isMyVideoRunning = false;
        this.myVideo.stop();
      }
      if (this.videoCallView != null) {
        runInUIThread(HIDE_OUTGOING);
      }
    }
  }
  
  /**
   * Mirrors stopMyVideo for the incoming side, hiding the player instead.
   */
  public void stopTheirVideo()
  {
    synchronized (this)
    {
      if (!this.isTheirVideoRunning) {
        return;
      }
      if (this.theirVideo != null)
      {
        this.isTheirVideoRunning = false;
        this.theirVideo.stop();
      }
      if (this.videoCallView != null) {
        runInUIThread(HIDE_INCOMING);
      }
    }
  }
}
