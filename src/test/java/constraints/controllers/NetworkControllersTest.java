/*
 * Runs each network constraint controller under Robolectric against work specs and four fixed
 * network states. check first requires the controller to claim a spec whose only constraint is its
 * own network type and to ignore one with no network requirement. It then walks STATES in order
 * and compares isConstrained with the matching letter of the expected string. spec builds the
 * minimal WorkSpec each of these checks needs.
 */
package constraints.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkControllersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Runnable::run makes the executor run its background work inline on the calling thread.
     */
    private final WorkManagerTaskExecutor executor = new WorkManagerTaskExecutor(Runnable::run);

    /**
     * Order matters: index i matches letter i of each expected string, so METERED's "TTFT" asks
     * that only state 2, the metered one, be unconstrained.
     */
    private static final NetworkState[] STATES = {
            new NetworkState(false, false, false, false), // offline
            new NetworkState(true, false, false, true),   // connected, not validated, unmetered, home
            new NetworkState(true, true, true, false),    // validated, metered, roaming
            new NetworkState(true, true, false, true),    // validated, unmetered, home
    };

    @Test
    public void eachControllerAnswersForItsNetworkTypeAndState() {
        check(new NetworkConnectedController(context, executor), NetworkType.CONNECTED, "TTFF");
        check(new NetworkMeteredController(context, executor), NetworkType.METERED, "TTFT");
        check(new NetworkNotRoamingController(context, executor), NetworkType.NOT_ROAMING, "TFTF");
        NetworkUnmeteredController unmetered = new NetworkUnmeteredController(context, executor);
        check(unmetered, NetworkType.UNMETERED, "TFTF");
        // Only the claim is checked for TEMPORARILY_UNMETERED, not its answers per state.
        assertTrue(unmetered.hasConstraint(spec(NetworkType.TEMPORARILY_UNMETERED)));
    }

    /** constrained: T or F for each of STATES. */
    private static void check(ConstraintController<NetworkState> controller, NetworkType type, String constrained) {
        assertTrue(controller.hasConstraint(spec(type)));
        assertFalse(controller.hasConstraint(spec(NetworkType.NOT_REQUIRED)));
        for (int i = 0; i < STATES.length; i++) {
            assertEquals(type + " in state " + i, constrained.charAt(i) == 'T', controller.isConstrained(STATES[i]));
        }
    }

    private static WorkSpec spec(NetworkType type) {
        WorkSpec spec = new WorkSpec("id", "Worker");
        spec.constraints = new Constraints.Builder().setRequiredNetworkType(type).build();
        return spec;
    }
}
