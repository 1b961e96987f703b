/*
 * Provides HeartBeatInfo whose user agent lists every HeartBeatRecord in the component set as
 * "name/version", separated by spaces. That string is built once, at construction. Each call to
 * getUserAgent also appends the records then held by HeartBeatStore, so store records added later
 * appear without rebuilding the provider.
 */
package app.heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/** Builds the user agent string from the registered library records. */
public class UserAgentProvider implements HeartBeatInfo {
    private final String userAgent;
    private final HeartBeatStore heartBeatStore;

    UserAgentProvider(Set<HeartBeatRecord> agents, HeartBeatStore heartBeatStore) {
        userAgent = buildUserAgent(agents);
        this.heartBeatStore = heartBeatStore;
    }

    public static Component component() {
        return Component.builder(HeartBeatInfo.class)
                .add(Dependency.setOf(HeartBeatRecord.class))
                .factory(c->createInstance(c))
                .build();
    }

    private static HeartBeatInfo createInstance(ComponentContainer componentContainer) {
        return new UserAgentProvider(componentContainer.setOf(HeartBeatRecord.class), HeartBeatStore.getInstance());
    }

    /**
     * Order follows the set's iteration. Example: records ("a","1") and ("b","2") give "a/1 b/2".
     * A space is added only while another record follows, so there is no trailing space, and an
     * empty set gives "".
     */
    private static String buildUserAgent(Set<HeartBeatRecord> heartBeatRecords) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<HeartBeatRecord> it= heartBeatRecords.iterator();it.hasNext();) {
            HeartBeatRecord heartBeatRecord = it.next();
            sb.append(heartBeatRecord.getName());
            sb.append('/');
            sb.append(heartBeatRecord.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        // With an empty store, the cached string is returned unchanged, with no separator added.
        if (heartBeatStore.getRecords().isEmpty()) {
            return userAgent;
        }
        // Example: a cached "a/1" and a store record ("c","3") give "a/1 c/3".
        return userAgent + " " + buildUserAgent(heartBeatStore.getRecords());
    }
}
