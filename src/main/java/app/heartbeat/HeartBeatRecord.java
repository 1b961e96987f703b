/*
 * Immutable name and version pair, made only through create. Equality and hash use both fields, so
 * a set holds one record per pair.
 */
package app.heartbeat;

/** A library's name and version, one entry of the user agent. */
public final class HeartBeatRecord {
    private final String name;
    private final String version;

    private HeartBeatRecord(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static HeartBeatRecord create(String name, String version) {
        return new HeartBeatRecord(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HeartBeatRecord)) {
            return false;
        }
        HeartBeatRecord other = (HeartBeatRecord) o;
        // Both fields must be non-null, since equals and hashCode call methods on them.
        return name.equals(other.name) && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        // For example, a name hash of 2 and a version hash of 5 give 2 * 31 + 5 = 67.
        return name.hashCode() * 31 + version.hashCode();
    }
}
