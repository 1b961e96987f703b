/*
 * The single callback a host asks before it acts on back itself.
 */
package listeners;

/**
 * A screen part offered the back press before its host: returns true when it has handled it.
 */
public interface BackHandler {
    boolean onBackPressed();
}
