/*
 * Checks that a StatefulDrawable subclass picks its shown child from the state-set list held in
 * its StatefulState. It must pick the first entry whose state set matches the drawable's current
 * state. Selector installs that state as its constant state and answers every state change by
 * selecting the index the state reports.
 */
package app.ui.drawable;

import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.util.StateSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatefulDrawableTest {
    static class Selector extends StatefulDrawable {
        final StatefulState state = new StatefulState(null, this, null) {
            @Override
            void onMutate() {
            }
        };

        Selector() {
            super(null);
            setConstantState(state);
        }

        @Override
        protected boolean onStateChange(int[] stateSet) {
            // The index comes from the list order, so an earlier matching entry always wins over a
            // later one.
            return selectDrawable(state.indexOfStateSet(stateSet));
        }
    }

    @Test
    public void showsTheFirstChildWhoseStateSetMatches() {
        Selector selector = new Selector();
        for (int i = 0; i < 10; i++) { // past the first capacity, so both arrays grow
            selector.state.addStateSet(new int[]{android.R.attr.state_checked}, new ColorDrawable(i));
        }
        ColorDrawable pressed = new ColorDrawable(1), idle = new ColorDrawable(2);
        // A negative attribute asks for that state to be absent, so this entry matches pressed but
        // not checked.
        selector.state.addStateSet(new int[]{android.R.attr.state_pressed, -android.R.attr.state_checked}, pressed);
        selector.state.addStateSet(StateSet.WILD_CARD, idle);

        // Pressed and enabled but not checked: the ten checked entries fail, and the pressed entry
        // at index 10 is the first match.
        selector.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
        assertSame(pressed, selector.getCurrent());
        // Enabled alone matches no entry before the wild card, which matches any state.
        selector.setState(new int[]{android.R.attr.state_enabled});
        assertSame(idle, selector.getCurrent());
    }
}
