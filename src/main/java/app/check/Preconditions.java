/*
 * Argument check that throws IllegalArgumentException when its condition is false.
 */
package app.check;

import androidx.annotation.NonNull;

public abstract class Preconditions {

    public static void checkArgument(boolean expression, @NonNull String errorMessageTemplate, @NonNull Object... errorMessageArgs) {
        if(!expression){
            // The message is formatted only when the check fails. For example, checkArgument(n >
            // 0, "n was %d", n) with n = 0 throws "n was 0".
            throw new IllegalArgumentException(String.format(errorMessageTemplate,errorMessageArgs));
        }
    }
}
