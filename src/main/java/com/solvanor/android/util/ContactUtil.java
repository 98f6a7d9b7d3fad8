package com.solvanor.android.util;

import android.text.TextUtils;

import com.solvanor.Contact;

public class ContactUtil {
    /**
     * The contact's display name, else its account name.
     */
    public String getDisplayName(Contact contact) {
        String name = contact.getDisplaynameProp();
        return TextUtils.isEmpty(name) ? contact.getSkypenameProp() : name;
    }
}
