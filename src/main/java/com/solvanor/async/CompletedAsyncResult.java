package com.solvanor.async;

/**
 * A result that completed with a value.
 */
public class CompletedAsyncResult<T> extends AsyncResult<T> {
    public CompletedAsyncResult(T result, Object state) {
        super(result, null, state);
    }
}
