package com.solvanor.async;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs tasks on an executor and hands each result to the callback that wrapCallback gives.
 */
public class AsyncService {
    private final ExecutorService executor;

    public AsyncService(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Subclasses may wrap the callback, for example to deliver on another thread.
     */
    protected <T> AsyncCallback<T> wrapCallback(AsyncCallback<T> callback) {
        return callback;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public <T> Future<T> submit(Callable<T> callable, AsyncCallback<T> callback) {
        return submit(callable, null, callback);
    }

    /**
     * A null callback runs the task alone. A task's failure reaches the callback as the result's
     * error and the future as its cause.
     */
    public <S, T> Future<T> submit(final Callable<T> callable, final S state, AsyncCallback<T> callback) {
        final AsyncCallback<T> wrapped = callback == null ? null : wrapCallback(callback);
        return executor.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                T result = null;
                Exception error = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    error = e;
                }
                if (wrapped != null) {
                    wrapped.done(new AsyncResult<T>(result, error, state));
                }
                if (error != null) {
                    throw error;
                }
                return result;
            }
        });
    }
}
