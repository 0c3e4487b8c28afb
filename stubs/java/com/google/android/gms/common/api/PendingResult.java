// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services): the result of a call,
// handed to its callback on the main looper once both the result and the callback are there.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private R mResult;
    private Runnable mThen;
    private ResultCallback<? super R> mCallback;

    public void setResultCallback(ResultCallback<? super R> callback) {
        synchronized (this) {
            mCallback = callback;
        }
        deliver();
    }

    /** Called by the API that made this result. */
    public void setResult(R result) {
        setResult(result, null);
    }

    /** As setResult(R); then runs on the main looper right after the callback has had the result. */
    public void setResult(R result, Runnable then) {
        synchronized (this) {
            mResult = result;
            mThen = then;
        }
        deliver();
    }

    private void deliver() {
        final R result;
        final Runnable then;
        final ResultCallback<? super R> callback;
        synchronized (this) {
            if (mResult == null || mCallback == null) {
                return;
            }
            result = mResult;
            then = mThen;
            callback = mCallback;
            mCallback = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
                if (then != null) {
                    new Handler(Looper.getMainLooper()).post(then);
                }
            }
        });
    }
}
