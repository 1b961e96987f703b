/*
 * Declares one asynchronous config fetch returning a Task, optionally activating.
 */
package app.remote;

import com.google.android.gms.tasks.Task;

public interface RemoteFetcher {
    Task fetchConfig(boolean shouldActivate);
}
