/*
 * Formats call durations as clock text, optionally wrapped in a string resource.
 */
package com.solvanor.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.inject.Inject;
import com.solvanor.raider.R;

public class TimeUtil {
    private final Context context;

    @Inject
    public TimeUtil(Context context) {
        this.context = context;
    }

    /**
     * Clock text of the duration; in the missed-call format, inside message_call_duration.
     */
    public String formatCallDuration(int seconds, boolean missedCallFormat) {
        // Gives MM:SS under an hour and H:MM:SS from an hour up; for example, 75 gives 01:15.
        String clock = DateUtils.formatElapsedTime(seconds);
        return missedCallFormat ? context.getString(R.string.message_call_duration, clock) : clock;
    }
}
