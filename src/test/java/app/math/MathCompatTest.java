/*
 * Checks MathCompat.roundToInt: halves round up toward positive infinity, values beyond the int
 * range clamp to its bounds, and NaN raises IllegalArgumentException with a fixed message.
 */
package app.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MathCompatTest {
    @Test
    public void roundToIntRoundsHalfUpClampsAndRefusesNaN() {
        assertEquals(3, MathCompat.roundToInt(2.5));
        // -2.5 gives -2, not -3, so halves go up rather than away from zero.
        assertEquals(-2, MathCompat.roundToInt(-2.5));
        assertEquals(1, MathCompat.roundToInt(1.49));
        assertEquals(Integer.MAX_VALUE, MathCompat.roundToInt(1e12));
        assertEquals(Integer.MIN_VALUE, MathCompat.roundToInt(Double.NEGATIVE_INFINITY));
        assertEquals("Cannot round NaN value.",
                assertThrows(IllegalArgumentException.class, () -> MathCompat.roundToInt(Double.NaN)).getMessage());
    }
}
