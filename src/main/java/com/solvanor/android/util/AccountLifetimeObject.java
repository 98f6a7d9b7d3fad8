package com.solvanor.android.util;

/**
 * Base of objects that live for one signed-in account.
 */
public abstract class AccountLifetimeObject {
    public abstract void onLogin();

    public abstract void onLogout();
}
