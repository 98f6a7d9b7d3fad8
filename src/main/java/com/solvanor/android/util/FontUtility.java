/*
 * Greys spannable text in place.
 */
package com.solvanor.android.util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

public class FontUtility {
    /**
     * Greys the whole text.
     */
    public void applyDisabledStyle(Spannable text) {
        // Inclusive at both ends, so text inserted later at either edge turns grey too.
        text.setSpan(new ForegroundColorSpan(Color.GRAY), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }
}
