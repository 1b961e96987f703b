/*
 * One method and no state: whatever implements it builds the user-agent string.
 */
package app.heartbeat;

/** Gives the user agent: the "name/version" pairs of the libraries in use. */
public interface HeartBeatInfo {
    String getUserAgent();
}
