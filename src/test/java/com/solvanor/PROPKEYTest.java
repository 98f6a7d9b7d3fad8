/*
 * Checks PROPKEY's mapping between constants and integer keys in both directions, including a
 * shared key, the extended range markers and a gap.
 */
package com.solvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PROPKEYTest {
    @Test
    public void convertsBetweenConstantsAndKeys() {
        assertEquals(3745, PROPKEY.PARTICIPANT_VIDEO_STATUS.toInt());
        assertEquals(PROPKEY.PARTICIPANT_VIDEO_STATUS, PROPKEY.fromInt(3745));
        // A key shared with a CHATMSG_* constant gives the later MESSAGE_* one.
        assertEquals(480, PROPKEY.CHATMSG_CHATNAME.toInt());
        assertEquals(PROPKEY.MESSAGE_CONVO_GUID, PROPKEY.fromInt(480));
        // The extended range endpoints map back to their marker constants, while 1500 inside that
        // range has no constant and gives null.
        assertEquals(PROPKEY.FIRST_EXTENDED_PROPKEY, PROPKEY.fromInt(1000));
        assertEquals(PROPKEY.FIRST_EXTENDED_VOLATILE_PROPKEY, PROPKEY.fromInt(2000));
        assertEquals(PROPKEY.LAST_EXTENDED_VOLATILE_PROPKEY, PROPKEY.fromInt(2999));
        assertNull(PROPKEY.fromInt(1500));
    }
}
