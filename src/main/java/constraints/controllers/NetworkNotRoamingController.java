/*
 * Handles specs that require NetworkType.NOT_ROAMING, using the shared network state tracker. On
 * API 24 and above, isConstrained returns false only for a network that is connected and not
 * roaming. Below 24, it logs a debug message on every check and tests the connection alone.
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

import androidx.work.Logger;

/**
 * {@link ConstraintController} for tracking the not-roaming constraint for
 * {@link WorkSpec}s on API 24+.
 * On older APIs, this constraint is enforced assuming that all networks are not roaming
 */
public class NetworkNotRoamingController extends ConstraintController<NetworkState> {

    /**
     * Prefixed tag for the debug message logged on devices below API 24.
     */
    private static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean hasConstraint(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    boolean isConstrained(@NonNull NetworkState state) {
        if (Build.VERSION.SDK_INT >= 24) {
            // Example: on API 24 and above, a connected network that is roaming still counts as
            // constrained.
            return !(state.isConnected() && state.isNotRoaming());
        } else {
            Logger.get().debug(TAG, "Not-roaming network constraint is not supported before API 24, only checking for connected state.");
            return !state.isConnected();
        }
    }
}
