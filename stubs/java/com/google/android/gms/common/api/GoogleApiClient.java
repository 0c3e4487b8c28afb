// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services): a connection to the
// in-process data layer. connect() completes on the main looper; calls made before that wait for it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            mContext = context;
        }

        // Every API is available in-process.
        public Builder addApiIfAvailable(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        // Connecting in-process never fails, so the listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<Runnable> mQueued = new ArrayList<Runnable>();
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
    }

    public Context getContext() {
        return mContext;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    /**
     * Unlike the library, whose Builder.build() throws when no API was added, this client needs no
     * API, and it never calls onConnectionSuspended.
     */
    public synchronized void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Runnable> queued;
                synchronized (GoogleApiClient.this) {
                    if (!mConnecting) {
                        return;
                    }
                    mConnecting = false;
                    mConnected = true;
                    queued = new ArrayList<Runnable>(mQueued);
                    mQueued.clear();
                }
                for (Runnable call : queued) {
                    call.run();
                }
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    // Calls still waiting for the connection are dropped.
    public synchronized void disconnect() {
        mConnecting = false;
        mConnected = false;
        mQueued.clear();
    }

    /** Runs an API call now if connected, else once connected. */
    public void enqueue(Runnable call) {
        synchronized (this) {
            if (!mConnected) {
                mQueued.add(call);
                return;
            }
        }
        call.run();
    }
}
