package functions;

import kotlin.Function;

/**
 * A function taking three arguments.
 */
public interface TripleFunction extends Function {
    /**
     * Arguments and result are untyped, so callers must cast them.
     */
    Object apply(Object first, Object second, Object third);
}
