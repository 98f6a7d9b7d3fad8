/*
 * Plays the app's call and notification sounds, one MediaPlayer per raw resource id, and tracks
 * Bluetooth SCO use while they play. Public play methods pick a resource, a stream and looping,
 * then call startPlayback. startPlayback records a Playback in playbacks and posts a message whose
 * what is the id to a handler on the "sounds" HandlerThread. handleMessage then configures and
 * prepares the player there, starting it only if the id is still registered. Completion, error and
 * stopAll each release the player and remove its entry, and setBluetoothSco keeps a count of SCO
 * starts.
 */
package com.solvanor.android.res;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solvanor.SkyLib;
import com.solvanor.android.app.calling.AudioRoute;
import com.solvanor.raider.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

@Singleton
public class Sounds implements Handler.Callback {
    /**
     * Logical stream choice; handleMessage maps it to an AudioManager stream constant.
     */
    enum AudioStream {
        EAR, RING, NOTIFICATION;
    }

    static final Logger log = Logger.getLogger(Sounds.class.getSimpleName());
    @Inject
    SkyLib skyLib;
    @Inject
    AudioManager audioManager;
    /**
     * Raw resource id to active or queued playback. An id present here is never queued a second
     * time, and stopAll and the start check lock this map.
     */
    final ConcurrentHashMap<Integer, Playback> playbacks;
    @Inject
    Vibration vibration;
    private Context context;
    private String resourcePrefix;
    private HandlerThread thread;
    private Handler handler;
    private final Object scoLock;
    /**
     * Number of SCO starts not yet matched by a stop, changed only under scoLock.
     */
    private volatile int scoCount;

    @Inject
    public Sounds(Context context) {
        this.context = context;
        this.scoLock = new Object();
        this.playbacks = new ConcurrentHashMap<Integer, Playback>();
        // Messages are handled one at a time on this thread, so the blocking prepare() in
        // handleMessage does not run on the caller's thread.
        this.thread = new HandlerThread("sounds");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper(), this);
        // A playback URI is this prefix plus the numeric resource id.
        resourcePrefix = "android.resource://" + context.getPackageName() + "/raw/";
    }

    /**
     * One-shot sound on the notification stream, without looping or SCO.
     */
    private void playResource(int resId) {
        startPlayback(resId, false, AudioStream.NOTIFICATION, false);
    }

    /**
     * Returns without sound when the id is already registered, when vibration.blocksSound says so,
     * or when the ringer is in vibrate or silent mode. Otherwise it registers the playback and
     * queues it; the actual start happens in handleMessage.
     */
    private void startPlayback(final int id, boolean loop, AudioStream streamType, boolean bluetooth) {
        log.info(new StringBuilder("playThroughAndroid id:").append(id).append(" loop:").append(loop).toString());
        if (playbacks.containsKey(id)) {
            return;
        }
        if (vibration.blocksSound(id)) {
            return;
        }
        // Vibrate and silent ringer modes both end the call here, so no sound is queued.
        int mode = audioManager.getRingerMode();
        switch (mode) {
            case AudioManager.RINGER_MODE_VIBRATE:

            case AudioManager.RINGER_MODE_SILENT:
                return;
        }
        Playback playback = playbacks.get(id);
        if (playback != null) {
            handler.removeMessages(id);
            MediaPlayer player = playback.player;
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            if (playbacks.get(id).bluetooth) {
                setBluetoothSco(false);
            }
            playbacks.remove(id);
        }
        vibration.onSoundPlayed(id);
        Uri uri = Uri.parse(this.resourcePrefix + id);
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Putting the entry and sending the message under the same lock as stopAll means stopAll
        // either sees the entry and removes its message, or runs entirely before it.
        synchronized (playbacks) {
            final Playback newPlayback = new Playback(mediaPlayer, bluetooth, loop, streamType, uri);
            playbacks.put(id, newPlayback);
            Message message = handler.obtainMessage(id);
            message.obj = newPlayback;
            handler.sendMessage(message);
        }
    }

    /**
     * A stop is applied only while the count is above zero, so the count never goes negative. An
     * extra stop is logged and does not call stopBluetoothSco.
     */
    private void setBluetoothSco(boolean enable) {
        synchronized (scoLock) {
            if (enable) {
                scoCount++;
                audioManager.startBluetoothSco();
            } else if (scoCount > 0) {
                scoCount--;
                audioManager.stopBluetoothSco();
            } else {
                log.warning("SCO - More stops than starts!");
            }
        }
    }

    /**
     * Null is treated as DEFAULT. SPEAKER plays on the notification stream, while BLUETOOTH,
     * DEFAULT and any other route play on the earpiece stream.
     */
    private static AudioStream toStreamType(AudioRoute route) {
        if (route == null) {
            route = AudioRoute.DEFAULT;
        }
        switch (route) {
            case SPEAKER:
                return AudioStream.NOTIFICATION;
            case BLUETOOTH:

            default:
                return AudioStream.EAR;
        }
    }

    public final void playCallHold() {
        playResource(R.raw.call_hold);
    }

    /**
     * Stops everything first, which ends any ringing or ringout before the end tone plays. SCO is
     * requested only for a Bluetooth route.
     */
    public final void playCallEnded(final AudioRoute route) {
        stopAll();
        AudioStream streamType = toStreamType(route);
        startPlayback(R.raw.call_ended, false, streamType, (route == AudioRoute.BLUETOOTH));
    }

    /**
     * Sound plays only in normal ringer mode, looping on the ring stream. In any other mode the
     * call_ringin id is still chosen so vibration.vibrate gets a resource id.
     */
    public final void playIncomingRing(boolean bluetooth, boolean isCallWaiting) {
        int resId;
        int mode = audioManager.getRingerMode();
        switch (mode) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (isCallWaiting) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    resId = R.raw.call_waiting;
                } else {
                    resId = R.raw.call_ringin;
                }
                startPlayback(resId, true, AudioStream.RING, bluetooth);
                break;
            default:
                resId = R.raw.call_ringin;
        }
        vibration.vibrate(resId, true);
    }

    public final void playChatMessage() {
        playResource(R.raw.chat_messagereceived);
        vibration.vibrateNotification(false);
    }

    /**
     * Passes false for Bluetooth, so the ringout never starts SCO even on a Bluetooth route; that
     * route only selects the earpiece stream.
     */
    public final void playCallRingout(final AudioRoute route) {
        AudioStream streamType = toStreamType(route);
        startPlayback(R.raw.call_ringout, true, streamType, false);
        vibration.vibrate(R.raw.call_ringout, false);
    }

    public final void playLogin() {
        playResource(R.raw.login);
    }

    public final void playLogout() {
        playResource(R.raw.logout);
    }

    /**
     * Stops and releases every player, drops one SCO count for each Bluetooth playback, and
     * removes pending start messages. The map is then cleared, so a handleMessage still running
     * later finds its id gone.
     */
    public final void stopAll() {
        synchronized (playbacks) {
            for (Map.Entry<Integer, Playback> entry : playbacks.entrySet()) {
                final Playback playback = entry.getValue();
                final MediaPlayer player = playback.player;
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                if (playback.bluetooth) {
                    setBluetoothSco(false);
                }
                handler.removeMessages(entry.getKey());
            }
            playbacks.clear();
        }
        vibration.cancel();
    }

    /**
     * Runs on the "sounds" thread for each queued playback. Returns false without touching the
     * player when the id was removed before the message arrived.
     */
    @Override
    public boolean handleMessage(Message msg) {
        final int id = msg.what;
        final Playback playback = (Playback) msg.obj;
        if (playbacks.containsKey(id)) {
            final MediaPlayer player = playback.player;
            final Uri uri = playback.uri;
            final boolean bluetooth = playback.bluetooth;
            final boolean loop = playback.looping;
            final AudioStream streamType = playback.streamType;
            // When a non-looping sound ends, this drops its SCO count, resets the audio mode to
            // normal unless a call is in communication mode, and releases the player.
            player.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer mp) {
                    if (bluetooth) {
                        setBluetoothSco(false);
                    }
                    int mode = audioManager.getMode();
                    if (mode != AudioManager.MODE_IN_COMMUNICATION) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                    mp.release();
                    playbacks.remove(id);
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and cleanup runs only once.
            player.setOnErrorListener(new OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer mp, int what, int extra) {
                    log.warning(new StringBuilder("MediaPlayer onError id:").append(id).append(" what:").append(what).append(" extra:")
                            .append(extra).toString());
                    if (bluetooth) {
                        setBluetoothSco(false);
                    }
                    mp.release();
                    playbacks.remove(id);
                    return true;
                }
            });
            int streamTypeValue;
            try {
                player.setDataSource(context, uri);
                // EAR maps to the voice call stream. RING uses the voice call stream when
                // Bluetooth is requested and the ring stream otherwise. NOTIFICATION and any other
                // value map to the notification stream.
                switch (streamType) {
                    case EAR:
                        streamTypeValue = AudioManager.STREAM_VOICE_CALL;
                        break;
                    case RING:
                        streamTypeValue = bluetooth ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
                        break;
                    case NOTIFICATION:
                    default:
                        streamTypeValue = AudioManager.STREAM_NOTIFICATION;
                        break;
                }
                player.setAudioStreamType(streamTypeValue);
                player.setLooping(loop);
                player.prepare();
                // Scales playback to the stream's current level; for example a stream at 5 of a
                // maximum 7 gives a volume of about 0.71 on both channels.
                float volume = audioManager.getStreamVolume(streamTypeValue)
                        / (float) audioManager.getStreamMaxVolume(streamTypeValue);
                player.setVolume(volume, volume);
                // stopAll can run while prepare() blocks. The second check releases a player whose
                // entry has already been removed instead of starting it. It holds the playbacks
                // lock, as stopAll does, so stopAll can't remove the entry between check and start.
                synchronized (playbacks) {
                    if (!playbacks.containsKey(id)) {
                        player.release();
                        log.warning("Almost leaked a sound!");
                    } else {
                        if (bluetooth) {
                            setBluetoothSco(true);
                        }
                        player.start();
                    }
                }
            } catch (Throwable e) {
                log.severe(e.toString());
                // A player that failed to set up is released and its entry dropped, so the sound
                // can be queued again.
                player.release();
                // The two-argument remove deletes the entry only while it still maps to this same
                // Playback, so a newer playback registered under the same id is kept.
                playbacks.remove(id, playback);
            }
            return true;
        }
        return false;
    }

    private static final class Playback {
        public MediaPlayer player;
        public boolean bluetooth;
        public boolean looping;
        public AudioStream streamType;
        public Uri uri;

        public Playback(final MediaPlayer player, final boolean bluetooth, final boolean looping,
                final AudioStream streamType, final Uri uri) {
            this.player = player;
            this.bluetooth = bluetooth;
            this.looping = looping;
            this.streamType = streamType;
            this.uri = uri;
        }
    }
}
