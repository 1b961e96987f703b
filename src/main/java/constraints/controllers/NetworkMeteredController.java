/*
 * Handles specs that require NetworkType.METERED, using the shared network state tracker. On API
 * 26 and above, isConstrained returns false only for a network that is both connected and metered.
 * Below 26, it logs a debug message on every check and tests the connection alone, so any
 * connected network satisfies the requirement.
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
 * {@link ConstraintController} for tracking the metered constraint for
 * {@link WorkSpec}s on API 26+
 * On older APIs, this constraint is enforced assuming that all networks are metered
 */
public class NetworkMeteredController extends ConstraintController<NetworkState> {

    /**
     * Prefixed tag for the debug message logged on devices below API 26.
     */
    private static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean hasConstraint(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    boolean isConstrained(@NonNull NetworkState state) {
        if (Build.VERSION.SDK_INT >= 26) {
            return !(state.isConnected() && state.isMetered());
        } else {
            Logger.get().debug(TAG, "Metered network constraint is not supported before API 26, only checking for connected state.");
            return !state.isConnected();
        }
    }
}
