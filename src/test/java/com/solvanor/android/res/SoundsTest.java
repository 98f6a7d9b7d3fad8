/*
 * Exercises Sounds under Robolectric, with each raw sound registered as a short clip. Each test
 * plays sounds, runs the loopers, then reads the MediaPlayer kept in Sounds.playbacks to check
 * that it plays, its stream type and its looping, along with the vibrator's pattern and repeat.
 * The tests cover notification sounds, rings, the call-ended path, one player per sound at a time,
 * stopAll, and the silent and vibrate ringer modes.
 */
package com.solvanor.android.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.solvanor.android.app.Launcher;
import com.solvanor.android.app.calling.AudioRoute;
import com.solvanor.raider.R;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Sounds sounds = Launcher.injector().getInstance(Sounds.class);
    private final AudioManager audioManager = Launcher.injector().getInstance(AudioManager.class);
    /**
     * The shadow of the application's vibrator service, the same one Vibration fetches, so its
     * pattern and repeat can be read here.
     */
    private final ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));

    /**
     * As the host, registers each sound as a half-second clip.
     */
    @Before
    public void setUp() {
        for (int id : new int[] {R.raw.call_hold, R.raw.call_ended, R.raw.call_waiting, R.raw.call_ringin,
            R.raw.chat_messagereceived, R.raw.call_ringout, R.raw.login, R.raw.logout}) {
            // Each clip lasts 500 ms and prepares with no delay, so one second of idling always
            // lets it finish.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("android.resource://com.solvanor.raider/raw/" + id)),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    /**
     * Drains every known looper, not only the main one, so all posted work has run before a check.
     */
    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private MediaPlayer player(int id) {
        idleAll();
        // Reads the private player field of the entry kept for that sound id.
        return ReflectionHelpers.getField(sounds.playbacks.get(id), "player");
    }

    private void assertPlaying(int id, int stream, boolean looping) {
        MediaPlayer player = player(id);
        assertTrue(player.isPlaying());
        assertEquals(stream, shadowOf(player).getTheAudioStreamType());
        assertEquals(looping, player.isLooping());
    }

    @Test
    public void notificationSoundsPlayOnceOnTheNotificationStream() {
        sounds.playLogin();
        sounds.playLogout();
        sounds.playCallHold();
        sounds.playChatMessage();
        for (int id : new int[] {R.raw.login, R.raw.logout, R.raw.call_hold, R.raw.chat_messagereceived}) {
            assertPlaying(id, AudioManager.STREAM_NOTIFICATION, false);
        }
        // The last vibration is the short notification pattern, played once.
        assertArrayEquals(new long[] {0, 200, 200}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
    }

    @Test
    public void ringsLoopAndVibrate() {
        sounds.playIncomingRing(false, false);
        assertPlaying(R.raw.call_ringin, AudioManager.STREAM_RING, true);
        // An incoming ring uses the long pattern and repeats from index 0.
        assertArrayEquals(new long[] {0, 1000, 1000}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        sounds.playIncomingRing(false, true);
        // With the second flag set, the waiting tone plays instead, also looping on the ring
        // stream.
        assertPlaying(R.raw.call_waiting, AudioManager.STREAM_RING, true);

        sounds.playCallRingout(AudioRoute.DEFAULT);
        // Ringout on the default route goes to the voice-call stream; after a stop it is started
        // again on the speaker route, which uses the notification stream.
        assertPlaying(R.raw.call_ringout, AudioManager.STREAM_VOICE_CALL, true);
        sounds.stopAll();
        // Moves the clock past one second, the window in which Vibration.blocksSound reports a
        // fresh start, before the same sound is asked for again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        sounds.playCallRingout(AudioRoute.SPEAKER);
        assertPlaying(R.raw.call_ringout, AudioManager.STREAM_NOTIFICATION, true);
    }

    @Test
    public void callEndedStopsTheRestAndBalancesBluetoothSco() {
        sounds.playCallRingout(AudioRoute.DEFAULT);
        MediaPlayer ringout = player(R.raw.call_ringout);
        sounds.playCallEnded(AudioRoute.BLUETOOTH);
        // Starting the ended sound released the ringout player; END is MediaPlayer's released
        // state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringout).getState());
        assertPlaying(R.raw.call_ended, AudioManager.STREAM_VOICE_CALL, false);
        // scoCount, read by reflection, is 1 while the Bluetooth-routed ended sound plays and back
        // to 0 once it has finished and left playbacks.
        assertEquals(1, (int) ReflectionHelpers.getField(sounds, "scoCount"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Set.of(), sounds.playbacks.keySet());
        assertEquals(0, (int) ReflectionHelpers.getField(sounds, "scoCount"));
    }

    @Test
    public void aSoundPlaysOnceAtATimeAndLeavesWhenFinished() {
        sounds.playLogin();
        MediaPlayer login = player(R.raw.login);
        sounds.playLogin();
        // A second start while the sound plays keeps the same player.
        assertSame(login, player(R.raw.login));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After a second the 500 ms clip has finished and its entry is gone.
        assertFalse(sounds.playbacks.containsKey(R.raw.login));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        sounds.playLogin();
        // Another second on, a new start builds a new player.
        assertNotSame(login, player(R.raw.login));
    }

    @Test
    public void stopAllStopsEveryPlayerAndTheVibration() {
        sounds.playLogin();
        sounds.playIncomingRing(false, false);
        MediaPlayer ring = player(R.raw.call_ringin);
        assertTrue(vibrator.isVibrating());
        sounds.stopAll();
        // stopAll empties playbacks, releases each player and cancels the vibration.
        assertEquals(Set.of(), sounds.playbacks.keySet());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void silentAndVibrateRingersPlayNothing() {
        // Vibrate mode: no sound starts, but the ring still vibrates.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        sounds.playLogin();
        sounds.playIncomingRing(false, false);
        idleAll();
        assertEquals(Set.of(), sounds.playbacks.keySet());
        assertTrue(vibrator.isVibrating());
        sounds.stopAll();
        // Silent mode: neither sound nor vibration, matching Vibration's ringer check.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        sounds.playIncomingRing(false, false);
        assertEquals(Set.of(), sounds.playbacks.keySet());
        assertFalse(vibrator.isVibrating());
    }
}
