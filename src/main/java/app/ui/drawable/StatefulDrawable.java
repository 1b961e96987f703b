/*
 * Drawable container that pairs each child with a state set of attribute ids, positive when
 * required and negative when excluded. StatefulState keeps those sets in an array indexed like the
 * children, enlarges it alongside them and looks up the first matching set. Subclasses choose the
 * current child in onStateChange and copy shared state in onMutate.
 */
package app.ui.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

/**
 * A container drawable whose children are keyed by state sets.
 */
public abstract class StatefulDrawable extends ContainerDrawable {

    /**
     * Typed view of the constant state; set only when setConstantState receives a StatefulState.
     */
    private StatefulState state;
    private boolean mutated;

    StatefulDrawable(StatefulState statefulState) {
        if (statefulState != null) {
            setConstantState(statefulState);
        }
    }

    @Override
    public void applyTheme(Resources.Theme t) {
        super.applyTheme(t);

        // Update the current drawable.
        onStateChange(getState());
    }

    @Override
    void setConstantState(ContainerState state) {
        super.setConstantState(state);

        // Other ContainerState types leave the typed field unchanged.
        if (state instanceof StatefulState) {
            this.state = (StatefulState) state;
        }
    }

    /*
     * StateListDrawable
     */

    int[] extractStateSet(AttributeSet attrs) {
        int j = 0;
        final int count = attrs.getAttributeCount();
        final int[] states = new int[count];

        for (int i = 0; i < count; i++) {
            final int attr = attrs.getAttributeNameResource(i);
            if (attr != 0
                    && attr != android.R.attr.id
                    && attr != android.R.attr.drawable) {
                // Example: state_pressed="true" and state_enabled="false" give {pressed,
                // -enabled}. Attributes without a resource id, plus id and drawable, are skipped,
                // and trimStateSet cuts the array to the j entries filled.
                states[j++] = attrs.getAttributeBooleanValue(i, false)
                        ? attr
                        : -attr;
            }
        }

        return StateSet.trimStateSet(states, j);
    }

    /*
     * Drawable
     */

    @Override
    public Drawable mutate() {
        // Runs onMutate once, and only when the superclass really made this drawable mutable.
        if (!mutated && super.mutate() == this) {
            state.onMutate();
            mutated = true;
        }

        return this;
    }

    @Override
    protected abstract boolean onStateChange(int[] stateSet);

    abstract static class StatefulState extends ContainerState {

        int[][] stateSets;

        StatefulState(StatefulState orig, StatefulDrawable owner, Resources res) {
            super(orig, owner, res);

            if (orig != null) {
                // A copy shares the same stateSets array with its original until onMutate replaces
                // it.
                stateSets = orig.stateSets;
            } else {
                stateSets = new int[getCapacity()][];
            }
        }

        int indexOfStateSet(int[] stateSet) {
            final int[][] stateSets = this.stateSets;
            final int N = getChildCount();
            // The first matching set wins, so children added earlier take priority; -1 means no
            // set matched.
            for (int i = 0; i < N; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void growArray(int oldSize, int newSize) {
            super.growArray(oldSize, newSize);
            final int[][] newStateSets = new int[newSize][];
            // Copying the old entries keeps each state set at the same index as its child after
            // the arrays grow.
            System.arraycopy(stateSets, 0, newStateSets, 0, oldSize);
            stateSets = newStateSets;
        }

        int addStateSet(int[] stateSet, Drawable drawable) {
            final int pos = addChild(drawable);
            // The state set is stored at the index addChild returned, keeping it paired with that
            // drawable.
            stateSets[pos] = stateSet;
            return pos;
        }

        @Override
        abstract void onMutate();
    }
}
