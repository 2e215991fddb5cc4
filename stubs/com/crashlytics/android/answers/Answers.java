// Stand-in for Crashlytics Answers (an analytics service, not served): logs each custom event
// with its attributes.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "logCustom: " + event);
    }
}
