/*
 * Keeps one process-wide set of name/version records. registerVersion and getRecords both lock on
 * the set, so threads can register while others read.
 */
package app.heartbeat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The process-wide registry of library versions registered at run time, outside the components. */
public class HeartBeatStore {
    private static final HeartBeatStore INSTANCE = new HeartBeatStore();
    private final Set<HeartBeatRecord> records = new HashSet<>();

    public static HeartBeatStore getInstance() {
        return INSTANCE;
    }

    public void registerVersion(String name, String version) {
        synchronized (records) {
            // Registering the same pair twice leaves one record, as records with equal fields are
            // equal.
            records.add(HeartBeatRecord.create(name, version));
        }
    }

    /** A copy, so a caller iterating it is not disturbed by later registrations. */
    public Set<HeartBeatRecord> getRecords() {
        synchronized (records) {
            return Collections.unmodifiableSet(new HashSet<>(records));
        }
    }
}
