package com.solvanor.async;

/**
 * The outcome of a task: its value, or the failure it threw, with the state object given to
 * submit.
 */
public class AsyncResult<T> {
    private final T result;
    private final Throwable error;
    private final Object state;

    public AsyncResult(T result, Throwable error, Object state) {
        this.result = result;
        this.error = error;
        this.state = state;
    }

    public T getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }

    public Object getState() {
        return state;
    }
}
