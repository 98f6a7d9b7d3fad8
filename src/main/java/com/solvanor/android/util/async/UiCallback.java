package com.solvanor.android.util.async;

import com.solvanor.async.AsyncCallback;
import com.solvanor.async.AsyncResult;

public class UiCallback<T> extends AbstractUiCallback implements AsyncCallback<T> {
    private AsyncCallback<T> callback;

    public UiCallback(Object owner) {
        super(owner);
    }

    /**
     * This constructor is package private and should only be used internally within the async service
     */
    UiCallback(Object owner, AsyncCallback<T> callback) {
        super(owner);
        this.callback = callback;
    }

    /**
     * With no wrapped callback, as with the public constructor, done does nothing unless a
     * subclass overrides it.
     */
    @Override
    public void done(AsyncResult<T> result) {
        if (callback != null) {
            callback.done(result);
        }
    }

}
