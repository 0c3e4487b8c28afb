// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics): one per application; makes
// Trackers and holds the app-wide opt-out.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static Context sApplication;
    private static GoogleAnalytics sInstance;

    private boolean mAppOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sApplication != application) {
            sApplication = application;
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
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
