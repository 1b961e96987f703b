/*
 * Shows or hides a view with a slide from the bottom edge; the transition is registered on the
 * parent before the visibility change, so that change is animated over the given milliseconds.
 */
package app.invoice.util;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

public abstract class ViewAnimations {
    public static final void animateVisibility(View view, ViewGroup parent, boolean visible, long duration) {
        // slide from the bottom edge
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(duration);
        transition.addTarget(view);
        TransitionManager.beginDelayedTransition(parent, transition);
        view.setVisibility(!visible ? View.GONE : View.VISIBLE);
    }
}
