package functions;

import s6.c_2;

/**
 * A function taking three arguments.
 */
public interface TripleFunction extends c_2 {
    /**
     * Arguments and result are untyped, so callers must cast them.
     */
    Object apply(Object first, Object second, Object third);
}
