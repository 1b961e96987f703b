/*
 * Sets up app-wide state once at process start: it applies the saved night-mode choice, turns on
 * offline persistence for the Firebase Realtime Database and obtains the GoogleAnalytics
 * singleton. getTracker then lazily builds one shared Tracker from that singleton. getTracker
 * depends on onCreate having already stored the analytics instance.
 */
package com.velvilia.smartinvoice;

import android.content.Context;

import theme.ThemeMode;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.FirebaseDatabase;

import androidx.multidex.MultiDexApplication;

public class GoogleAnalyticsApp extends MultiDexApplication {
    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    public void applyDarkMode() {

        // Reads the stored choice from the private "smart_invoice" preferences, falling back to
        // SYSTEM's name; a stored string that isn't a ThemeMode constant name makes valueOf throw.
        String mode = this.getSharedPreferences(
                "smart_invoice",
                Context.MODE_PRIVATE
        ).getString("darkMode", ThemeMode.SYSTEM.name());

        switch (ThemeMode.valueOf(mode)) {
            // Turn on Dark Mode for the App
            case ON:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            // Turn off Dark Mode for the App
            case OFF:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            // Change the Dark Mode to Follow System Setting
            case SYSTEM:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    /**
     * Get Google Analytics Tracker
     *
     * @return Tracker for Google Analytics
     */
    public synchronized Tracker getTracker() {
        // Built on first call and reused afterwards; synchronized so concurrent first callers
        // still end up sharing a single tracker.
        if (tracker == null)
            tracker = analytics.newTracker(R.xml.global_tracker);

        return tracker;
    }

    @Override
    public void onCreate() {
        // The night mode is set here, in the application's onCreate, which runs before any
        // activity is created.
        applyDarkMode();
        super.onCreate();
        // Firebase requires persistence to be enabled before the database instance is used for
        // anything else, so this comes ahead of any other database call.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        analytics = GoogleAnalytics.getInstance(this);
    }
}
