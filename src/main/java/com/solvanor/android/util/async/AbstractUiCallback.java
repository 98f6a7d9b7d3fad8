/*
 * Decides whether a UI owner can still take an async result. A finishing Activity, a Fragment
 * neither resumed nor visible, or an unshown View refuses it, and any other owner, null included,
 * accepts it.
 */
package com.solvanor.android.util.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Provide utility for safe callback handling
 */
public abstract class AbstractUiCallback {
    private Object owner;


    public AbstractUiCallback(Object owner) {
        this.owner = owner;
    }

    public boolean canReceiveCallback() {
        if (owner instanceof Activity) {
            return !((Activity) owner).isFinishing();
        }

        if (owner instanceof Fragment) {
            Fragment fragment = (Fragment) owner;
            return fragment.isResumed() || fragment.isVisible();
        }

        if (owner instanceof View) {
            return ((View) owner).isShown();
        }

        return true;
    }

}
