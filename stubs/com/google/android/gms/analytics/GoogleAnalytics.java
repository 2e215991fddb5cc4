// Stand-in for Google Analytics (play-services-analytics-impl, not served): hands out trackers
// that log each hit.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Log.d(TAG, "newTracker: " + trackingId);
        return new Tracker(trackingId);
    }
}
