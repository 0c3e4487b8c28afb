// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics): one per application; makes
// Trackers and holds the app-wide opt-out.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class GoogleAnalytics {

    // a late call from an earlier application instance (the previous test) gets that instance's own
    private static final Map<Context, GoogleAnalytics> sInstances = new WeakHashMap<Context, GoogleAnalytics>();

    private boolean mAppOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        GoogleAnalytics instance = sInstances.get(application);
        if (instance == null) {
            instance = new GoogleAnalytics();
            sInstances.put(application, instance);
        }
        return instance;
    }

    // configResId names the tracker's XML configuration; nothing here needs it.
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public synchronized boolean getAppOptOut() {
        return mAppOptOut;
    }
}
