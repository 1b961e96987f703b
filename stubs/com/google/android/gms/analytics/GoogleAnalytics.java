// Stand-in for Google Analytics (play-services-analytics): hands out trackers that log their hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context.getApplicationContext());
    }

    /** A tracker named after its configuration resource (res/xml). */
    public Tracker newTracker(int configResId) {
        // Uses only the resource name; the library reads tracker settings from it.
        return new Tracker(context.getResources().getResourceEntryName(configResId));
    }
}
