/*
 * Records in the default SharedPreferences which version code was last saved and when a version
 * check last ran. The code saved is the fixed value from getCurrentVersion; the check time is
 * wall-clock milliseconds.
 */
package app.invoice.util;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class VersionChecker {
    private Activity activity;
    private final String lastCheckedKey;

    public VersionChecker(Activity activity) {
        // Same key string that getLastCheckedDate reads directly, so saving and reading meet on
        // one entry.
        this.lastCheckedKey = "com.velvilia.DATE_VERSION_LAST_CHECKED";
        this.activity = activity;
    }

    private void saveVersionCode(int versionCode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("com.velvilia.invoice.VERSION_CODE", versionCode);
        editor.commit();
    }

    /**
     * Fixed at 152; saveCurrentVersion stores this under com.velvilia.invoice.VERSION_CODE.
     */
    public int getCurrentVersion() {
        return 152;
    }

    /**
     * Returns 0 until saveLastCheckedDate has run.
     */
    public long getLastCheckedDate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        return preferences.getLong("com.velvilia.DATE_VERSION_LAST_CHECKED", 0L);
    }

    public void saveLastCheckedDate() {
        // commit() writes before returning, so a getLastCheckedDate call right after sees the new
        // time.
        PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putLong(this.lastCheckedKey, System.currentTimeMillis()).commit();
    }

    public void saveCurrentVersion() {
        this.saveVersionCode(this.getCurrentVersion());
    }
}
