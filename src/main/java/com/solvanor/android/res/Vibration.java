/*
 * Two fixed patterns feed one private vibrate, which checks the ringer mode first. soundStarts
 * maps each sound id to the elapsedRealtime of its last start; onSoundPlayed writes it and
 * blocksSound reads it.
 */
package com.solvanor.android.res;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Vibrates with the app's sounds, unless the ringer is silent, and keeps a sound from being
 * started again just after it started.
 */
@Singleton
public class Vibration {
    /**
     * Each pattern is wait, on and off in milliseconds, in Vibrator's long[] form.
     */
    private static final long[] RING_PATTERN = {0, 1000, 1000};
    private static final long[] NOTIFICATION_PATTERN = {0, 200, 200};
    private static final long SOUND_BLOCK_MILLIS = 1000;
    private final Vibrator vibrator;
    private final AudioManager audioManager;
    private final Map<Integer, Long> soundStarts = new ConcurrentHashMap<Integer, Long>();

    @Inject
    public Vibration(Context context, AudioManager audioManager) {
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.audioManager = audioManager;
    }

    public void vibrate(int soundId, boolean repeat) {
        vibrate(RING_PATTERN, repeat);
    }

    public void vibrateNotification(boolean repeat) {
        vibrate(NOTIFICATION_PATTERN, repeat);
    }

    private void vibrate(long[] pattern, boolean repeat) {
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            // Repeat index 0 loops the pattern from its start; -1 plays it once.
            vibrator.vibrate(pattern, repeat ? 0 : -1);
        }
    }

    public void cancel() {
        vibrator.cancel();
    }

    public void onSoundPlayed(int soundId) {
        soundStarts.put(soundId, SystemClock.elapsedRealtime());
    }

    public boolean blocksSound(int soundId) {
        Long start = soundStarts.get(soundId);
        // Elapsed real time ignores wall clock changes. For example, a start at 5000 asked about
        // at 5999 gives true, and at 6000 gives false. An id never played gives false.
        return start != null && SystemClock.elapsedRealtime() - start < SOUND_BLOCK_MILLIS;
    }
}
