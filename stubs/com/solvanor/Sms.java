/*
 * Stand-in for the calling engine's SMS object (see ObjectInterface).
 */
package com.solvanor;

public class Sms extends ObjectInterface {
    public String getBodyProp() {
        return get(PROPKEY.SMS_BODY, "");
    }
}
