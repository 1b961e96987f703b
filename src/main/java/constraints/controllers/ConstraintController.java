/*
 * Abstract pair of checks for one kind of constraint. Subclasses in this package get the shared
 * tracker and answer from either a WorkSpec or a tracker state.
 */
package constraints.controllers;

import androidx.annotation.NonNull;
import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.model.WorkSpec;

/**
 * Base of the network constraint controllers: whether a {@link WorkSpec} has the constraint, and
 * whether a state of the tracker (kept for the caller that watches it) leaves it unmet.
 */
public abstract class ConstraintController<T> {
    final ConstraintTracker<T> tracker;

    ConstraintController(ConstraintTracker<T> tracker) {
        this.tracker = tracker;
    }

    abstract boolean hasConstraint(@NonNull WorkSpec workSpec);

    abstract boolean isConstrained(@NonNull T state);
}
