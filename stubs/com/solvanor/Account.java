/*
 * Stand-in for the calling engine's account object (see ObjectInterface). PROPKEY has no keys for
 * these, so they are the fields "skypename", "moodText", "richMoodText" and "moodTimestamp".
 */
package com.solvanor;

public class Account extends ObjectInterface {
    public String getSkypenameProp() {
        return get("skypename", "");
    }

    public String getMoodTextProp() {
        return get("moodText", "");
    }

    public String getRichMoodTextProp() {
        return get("richMoodText", "");
    }

    public int getMoodTimestampProp() {
        return get("moodTimestamp", 0);
    }
}
