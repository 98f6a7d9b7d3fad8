/*
 * Receives a task's outcome, its value or its error, once the task has run.
 */
package com.solvanor.async;

public interface AsyncCallback<T> {
    void done(AsyncResult<T> result);
}
