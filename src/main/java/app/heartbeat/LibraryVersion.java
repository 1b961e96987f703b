package app.heartbeat;

import androidx.annotation.Nullable;

public abstract class LibraryVersion {
    /** Returns null when the version class is missing at runtime. */
    @Nullable
    public static String getVersion() {
        // NoClassDefFoundError is an Error, so catching Exception would miss it.
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
