package app.init;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Pairs a ViewModel class with the function that builds it from extras; ViewModelFactory matches
 * on exact class equality.
 */
public final class ViewModelInitializer {

    private final Class clazz;
    private final Function1 initializer;

    /**
     * @param clazz       class type of the object which need to be initialized
     * @param initializer lambda function used to initialize the object
     */
    public ViewModelInitializer(@NonNull Class clazz,@NonNull Function1 initializer) {
        Intrinsics.checkNotNullParameter(clazz,"clazz");
        Intrinsics.checkNotNullParameter(initializer,"initializer");
        this.clazz = clazz;
        // The function receives the ViewModelExtras and must return a ViewModel, or the factory
        // treats the entry as unmatched.
        this.initializer = initializer;
    }

    /**
     *
     * @return the class type of the object which will be initialized
     */
    @NonNull
    public final Class getClazz() {
        return this.clazz;
    }

    /**
     *
     * @return the lambda object which will initialize the object
     */
    @NonNull
    public final Function1 getInitializer() {
        return this.initializer;
    }


}
