package app.heartbeat;

import android.content.Context;

import f4.c_2;
import f4.e_2;
import f4.r_2;

public abstract class HeartBeatComponents {

    /**
     * The record's name and version are fixed when the component is declared and need no context.
     */
    public static c_2 libraryComponent(String libraryName, String libraryVersion) {
        return c_2.l(HeartBeatRecord.create(libraryName, libraryVersion), HeartBeatRecord.class);
    }

    /**
     * The version is worked out by the extractor from the Context when the record is created, not
     * when the component is declared.
     */
    public static c_2 heartBeatComponent(String appId, AgentExtractor versionExtractor) {
        return c_2.m(HeartBeatRecord.class)
                .b(r_2.j(Context.class))
                .f(c -> createHeartBeatRecord(appId, versionExtractor, c))
                .d();
    }

    private static HeartBeatRecord createHeartBeatRecord(
            String appId, AgentExtractor versionExtractor, e_2 c) {
        return HeartBeatRecord.create(
                appId, versionExtractor.extract(c.b(Context.class)));
    }

    public interface AgentExtractor {

        String extract(Object context);
    }
}
