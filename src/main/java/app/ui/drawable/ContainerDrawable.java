/*
 * Shows one child drawable at a time out of a shared ContainerState. selectDrawable swaps the
 * shown child and copies this drawable's visibility, state, level, bounds, alpha and color filter
 * onto it; later changes to bounds, alpha and filter go only to that child. Drawing, opacity and
 * size come from the current child, or from empty defaults when none is selected. setConstantState
 * must run before any selection or theming, as both read the state.
 */
package app.ui.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Base of StatefulDrawable: holds child drawables in a {@link ContainerState} and shows the one
 * selected with {@link #selectDrawable(int)}.
 */
public abstract class ContainerDrawable extends Drawable {

    private ContainerState containerState;
    private Drawable current;
    /**
     * Kept so that a child selected later gets the alpha set before it; 0xFF is fully opaque.
     */
    private int alpha = 0xFF;
    private ColorFilter colorFilter;

    void setConstantState(ContainerState state) {
        containerState = state;
    }

    /** Shows the child at index, or none when index is out of range; true when the shown child changed. */
    boolean selectDrawable(int index) {
        // Any index outside 0 to childCount - 1, such as -1, selects no child and hides the
        // current one.
        Drawable next = index >= 0 && index < containerState.getChildCount()
                ? containerState.children[index] : null;
        // Selecting the shown child again does nothing and returns false, so repeated calls cause
        // no redraw.
        if (next == current) {
            return false;
        }
        if (current != null) {
            // Hidden without restarting its animation.
            current.setVisible(false, false);
        }
        current = next;
        if (next != null) {
            // Matches this drawable's visibility and restarts the child's animation.
            next.setVisible(isVisible(), true);
            next.setState(getState());
            next.setLevel(getLevel());
            next.setBounds(getBounds());
            next.setAlpha(alpha);
            next.setColorFilter(colorFilter);
        }
        invalidateSelf();
        return true;
    }

    @Override
    public Drawable getCurrent() {
        return current;
    }

    @Override
    public void applyTheme(Resources.Theme t) {
        super.applyTheme(t);
        for (int i = 0; i < containerState.getChildCount(); i++) {
            Drawable child = containerState.children[i];
            if (child.canApplyTheme()) {
                child.applyTheme(t);
            }
        }
    }

    @Override
    public boolean isStateful() {
        // Reports stateful whether or not any child is, so state changes always reach this
        // drawable.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (current != null) {
            current.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Children that are not shown get their bounds only when selected, in selectDrawable.
        if (current != null) {
            current.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (current != null) {
            current.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        if (current != null) {
            current.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return current == null ? PixelFormat.TRANSPARENT : current.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means no intrinsic size, which is what an empty container reports.
        return current == null ? -1 : current.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return current == null ? -1 : current.getIntrinsicHeight();
    }

    /** The children of a ContainerDrawable, shared by the drawables made from one state. */
    abstract static class ContainerState {
        Drawable[] children;
        private int childCount;

        /** A copy of orig gets new instances of orig's children (for res), where they can make them. */
        ContainerState(ContainerState orig, ContainerDrawable owner, Resources res) {
            if (orig == null) {
                // A fresh state starts with room for ten children and none added.
                children = new Drawable[10];
                return;
            }
            children = new Drawable[orig.children.length];
            childCount = orig.childCount;
            for (int i = 0; i < childCount; i++) {
                Drawable.ConstantState cs = orig.children[i].getConstantState();
                // A child without a constant state is shared with orig rather than copied.
                children[i] = cs == null ? orig.children[i] : cs.newDrawable(res);
            }
        }

        final int getCapacity() {
            return children.length;
        }

        final int getChildCount() {
            return childCount;
        }

        public void growArray(int oldSize, int newSize) {
            Drawable[] grown = new Drawable[newSize];
            // oldSize must not exceed the length of either array, or arraycopy throws.
            System.arraycopy(children, 0, grown, 0, oldSize);
            children = grown;
        }

        /** Adds a hidden child and returns its index. */
        final int addChild(Drawable child) {
            if (childCount >= children.length) {
                // Grows in steps of ten: adding the eleventh child to a full array of 10 makes the
                // array 20 long.
                growArray(childCount, childCount + 10);
            }
            // New children start hidden; selectDrawable makes the chosen one visible.
            child.setVisible(false, true);
            children[childCount] = child;
            // Returns the index before incrementing, so the first child gets 0.
            return childCount++;
        }

        abstract void onMutate();
    }
}
