/*
 * Every entry point funnels into formatText, the body and rich forms after HTML decoding.
 * formatText walks the text one position at a time, tries every shortcut of every visible emoticon
 * there, and lays an image span from Emoticons over the chosen match.
 */
package com.solvanor.android.res;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Formats chat text for display, drawing the shortcuts of the visible emoticons as images.
 */
@Singleton
public class ChatText {
    private final Context context;
    private final Emoticons emoticons;

    @Inject
    public ChatText(Context context, Emoticons emoticons) {
        this.context = context;
        this.emoticons = emoticons;
    }

    public CharSequence formatPlain(String text) {
        return formatText(text);
    }

    public CharSequence formatText(CharSequence text) {
        // Spannable input is marked in place and returned, so the caller's own object gains the
        // spans; anything else is copied into a new SpannableString.
        Spannable result = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        String plain = result.toString();
        int i = 0;
        while (i < plain.length()) {
            // The longest shortcut that starts here wins.
            Emoticons.EmoticonInfo match = null;
            int length = 0;
            for (Emoticons.EmoticonInfo info : emoticons.getVisibleEmoticons()) {
                for (String shortcut : info.getShortcuts()) {
                    // Strictly longer only, so when two shortcuts have equal length the first one
                    // met in visible order keeps the match.
                    if (shortcut.length() > length && plain.startsWith(shortcut, i)) {
                        match = info;
                        length = shortcut.length();
                    }
                }
            }
            // With no match the scan steps one char; after a match it jumps past the whole
            // shortcut, so spans never overlap.
            if (match == null) {
                i++;
            } else {
                result.setSpan(new ImageSpan(emoticons.getDrawable(match)), i, i + length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += length;
            }
        }
        return result;
    }

    public CharSequence formatBody(String xml, int flags) {
        return formatText(Html.fromHtml(xml));
    }

    public CharSequence formatRich(String xml, int flags) {
        return formatText(Html.fromHtml(xml));
    }

    /**
     * The string resource filled with args, its markup decoded.
     */
    public CharSequence formatResource(int resId, Object... args) {
        return Html.fromHtml(context.getString(resId, args));
    }
}
