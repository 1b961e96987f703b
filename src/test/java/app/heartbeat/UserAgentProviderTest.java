/*
 * Checks that HeartBeatInfo's user agent joins every registered library as name/version, separated
 * by spaces. The ComponentRuntime is wired by hand with the app Context, UserAgentProvider's
 * component and two library components. Runnable::run makes the runtime do its work on the calling
 * thread.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAgentProviderTest {

    @Test
    public void userAgentListsTheRegisteredLibraryVersions() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(UserAgentProvider.component())
                .addComponent(HeartBeatComponents.libraryComponent("fire-core", "20.4"))
                .addComponent(HeartBeatComponents.heartBeatComponent("app", c -> ((Context) c).getPackageName()))
                .build();
        HeartBeatInfo info = runtime.get(HeartBeatInfo.class);
        // Compared as sets, so the order of the first two entries is not checked.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.4", "app/" + context.getPackageName())),
                new HashSet<>(Arrays.asList(info.getUserAgent().split(" "))));

        HeartBeatStore.getInstance().registerVersion("kotlin", LibraryVersion.getVersion());
        // A version registered on HeartBeatStore after the first read still appears, so the user
        // agent is not fixed at its first read.
        assertEquals(3, info.getUserAgent().split(" ").length);
        assertTrue(info.getUserAgent().endsWith(" kotlin/" + kotlin.KotlinVersion.CURRENT));
    }
}
