/*
 * Keeps reminder data in the default SharedPreferences: scheduleReminder stores an absolute due
 * time, now plus a delay, under the key with "_reminder" appended, and getReminderTime reads it
 * back for an id. markDone and wasShown keep a separate boolean flag under the bare key.
 */
package app.invoice.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Date;

public class ReminderStore {
    private Context context;
    private final String reminderSuffix = "_reminder";

    public ReminderStore(Context context) {
        this.context = context;
    }

    public void markDone(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    public long getReminderTime(String invoiceId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Returns 0 when no reminder was scheduled for this id.
        return preferences.getLong(invoiceId + "_reminder", 0L);
    }

    public boolean wasShown(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        return preferences.getBoolean(key, false);
    }

    public void scheduleReminder(String key, long reminderInMilliseconds) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        Date date = new Date();
        long timeNow = date.getTime();
        // Example: called at 1,000,000 ms with a delay of 86,400,000 stores 87,400,000 under key
        // plus "_reminder".
        editor.putLong(key + "_reminder", timeNow + reminderInMilliseconds);
        editor.commit();
    }
}
