/*
 * A package-private static entry, so only code in app.math calls it.
 */
package app.math;

/** The rounding behind MathCompat: kotlin.math's roundToInt (NaN refused, values past the int range clamped). */
public abstract class MathBase {
    static int roundToInt(double d) {
        return kotlin.math.MathKt.roundToInt(d);
    }
}
