/*
 * Stand-in for the calling engine's contact object (see ObjectInterface).
 */
package com.solvanor;

public class Contact extends ObjectInterface {
    public String getSkypenameProp() {
        return get(PROPKEY.CONTACT_SKYPENAME, "");
    }

    public String getDisplaynameProp() {
        return get(PROPKEY.CONTACT_DISPLAYNAME, "");
    }

    public String getMoodTextProp() {
        return get(PROPKEY.CONTACT_MOOD_TEXT, "");
    }

    public String getRichMoodTextProp() {
        return get(PROPKEY.CONTACT_RICH_MOOD_TEXT, "");
    }
}
