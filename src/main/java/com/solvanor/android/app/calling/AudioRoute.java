/*
 * Where call audio goes: the default route, the speaker or Bluetooth.
 */
package com.solvanor.android.app.calling;

public enum AudioRoute {
    DEFAULT, SPEAKER, BLUETOOTH
}
