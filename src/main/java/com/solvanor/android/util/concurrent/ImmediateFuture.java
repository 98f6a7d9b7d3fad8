/*
 * Wraps a value that is ready now as a Future. It can never be cancelled, it always reports done,
 * and both get forms return the value at once without blocking or throwing.
 */
package com.solvanor.android.util.concurrent;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that is already done with its value.
 */
public class ImmediateFuture<T> implements Future<T> {
    private final T value;

    public ImmediateFuture(T value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        // The timeout is ignored.
        return value;
    }
}
