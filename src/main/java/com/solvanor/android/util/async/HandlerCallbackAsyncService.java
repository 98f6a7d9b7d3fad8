/*
 * Runs tasks on the given executor and delivers each result on the thread of the given Looper.
 * Both submit overloads wrap the caller's callback in a UiCallback whose owner is the callback
 * itself. The wrapper from wrapCallback stores the result and posts itself as a message, and
 * handleMessage then checks the owner's UI state before calling done. Since the check runs at
 * delivery, an Activity that starts finishing after its task ends still gets no call.
 */
package com.solvanor.android.util.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvanor.async.AsyncCallback;
import com.solvanor.async.AsyncResult;
import com.solvanor.async.AsyncService;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class HandlerCallbackAsyncService extends AsyncService implements Handler.Callback {

    private Handler handler;

    public HandlerCallbackAsyncService(ExecutorService executor, Looper looper) {
        super(executor);
        handler = new Handler(looper, this);
    }

    @Override
    protected final <T> AsyncCallback<T> wrapCallback(AsyncCallback<T> callback) {
        return new PendingCallback<T>(callback);
    }

    @Override
    public final <T> Future<T> submit(Callable<T> callable, AsyncCallback<T> callback) {
        // A null callback is wrapped as well; its UiCallback has no inner callback, so its done
        // does nothing.
        if (!(callback instanceof UiCallback)) {
            callback = new UiCallback<T>(callback, callback);
        }
        return super.submit(callable, callback);
    }

    @Override
    public final <S, T> Future<T> submit(Callable<T> callable, S data, AsyncCallback<T> callback) {
        if (!(callback instanceof UiCallback)) {
            callback = new UiCallback<T>(callback, callback);
        }
        return super.submit(callable, data, callback);
    }

    @Override
    public boolean handleMessage(Message msg) {
        PendingCallback pendingCallback = (PendingCallback) msg.obj;
        AsyncCallback callback = pendingCallback.callback;
        if (pendingCallback.canReceive() && callback != null) {
            callback.done(pendingCallback.result);
        }
        // Returning false leaves the message unhandled, so the Handler's own handleMessage also
        // runs.
        return false;
    }

    private final class PendingCallback<T> implements AsyncCallback<T> {
        private AsyncCallback<T> callback;
        private AsyncResult<T> result;

        PendingCallback(AsyncCallback<T> callback) {
            this.callback = callback;
        }

        final boolean canReceive() {
            return callback instanceof AbstractUiCallback ? ((AbstractUiCallback) callback).canReceiveCallback() : true;
        }

        @Override
        public final void done(AsyncResult<T> result) {
            this.result = result;
            // The message's obj carries this wrapper, with its result just set, to handleMessage
            // on the looper thread.
            Message message = handler.obtainMessage(0, this);
            handler.sendMessage(message);
        }
    }

}
