// Stand-in for Google Analytics' Tracker: logs each hit (with the current screen name) and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String name;
    private String screenName;

    Tracker(String name) {
        this.name = name;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        if (screenName != null) {
            // Added under a plain "screen" key, unlike the library's "&cd".
            hit.putIfAbsent("screen", screenName);
        }
        Log.i("GoogleAnalytics", name + " " + hit);
    }
}
