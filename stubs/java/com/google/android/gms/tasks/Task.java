/* Stand-in for Google Play services' tasks (they need Google's servers and a device): a task that
 * is already complete; its listeners are called on the main thread. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T mResult;
    private final Exception mException;

    private Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public T getResult() {
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
