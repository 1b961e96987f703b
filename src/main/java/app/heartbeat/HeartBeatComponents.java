/*
 * Builds Firebase components that each add one HeartBeatRecord to the shared set of such records,
 * which UserAgentProvider reads. libraryComponent adds a record whose name and version are fixed
 * when the component is built. heartBeatComponent declares a required Context and works out the
 * version only when the component is created, by passing that Context to the VersionExtractor.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public abstract class HeartBeatComponents {

    public static Component libraryComponent(String libraryName, String libraryVersion) {
        return Component.intoSet(HeartBeatRecord.create(libraryName, libraryVersion), HeartBeatRecord.class);
    }

    public static Component heartBeatComponent(String appId, VersionExtractor versionExtractor) {
        return Component.intoSetBuilder(HeartBeatRecord.class)
                .add(Dependency.required(Context.class))
                .factory(c -> createHeartBeatRecord(appId, versionExtractor, c))
                .build();
    }

    private static HeartBeatRecord createHeartBeatRecord(
            String appId, VersionExtractor versionExtractor, ComponentContainer c) {
        // The Context comes from the container and is present because the component declared it as
        // a required dependency.
        return HeartBeatRecord.create(
                appId, versionExtractor.extract(c.get(Context.class)));
    }

    public interface VersionExtractor {

        String extract(Object context);
    }
}
