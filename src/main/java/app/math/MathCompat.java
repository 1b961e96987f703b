/*
 * Public entry point that passes roundToInt straight through to MathBase.roundToInt.
 */
package app.math;

public abstract class MathCompat  extends MathBase {
    public static int roundToInt(double d){
        return MathBase.roundToInt(d);
    }
}
