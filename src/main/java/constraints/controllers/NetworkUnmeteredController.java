/*
 * Handles specs that require an unmetered network, using the shared network state tracker. Which
 * specs it covers depends on the API level, checked in hasConstraint. Whether they can run does
 * not: isConstrained uses the same test on every level.
 */
package constraints.controllers;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import androidx.work.impl.constraints.NetworkState;

import androidx.work.NetworkType;

/**
 * {@link ConstraintController} for tracking the unmetered constraint for
 * {@link WorkSpec}s. Temporarily unmetered networks are only accepted on API 30+.
 */
public class NetworkUnmeteredController extends ConstraintController<NetworkState> {

    public NetworkUnmeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean hasConstraint(@NonNull WorkSpec workSpec) {
        return (workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED)
                || ((Build.VERSION.SDK_INT >= 30)
                && (workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED));
    }

    @Override
    boolean isConstrained(@NonNull NetworkState state) {
        // Example: a connected but metered network is constrained, as is any disconnected one;
        // only a connected, unmetered network passes.
        return !state.isConnected() || state.isMetered();
    }
}
