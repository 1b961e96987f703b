package app.init;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

public final class ViewModelFactory implements  ViewModelProvider.Factory {

    private final ViewModelInitializer[] initializers;

    /**
     * Creates a factory for the given set of initializers
     * @param initializers the list of class / initializer pairs
     */
    public ViewModelFactory(@NonNull ViewModelInitializer... initializers) {
        Intrinsics.checkNotNullParameter(initializers,"initializers");
        // The array is kept as given, not copied, so later changes by the caller to it are seen
        // here.
        this.initializers = initializers;
    }

    @NonNull
    @Override
    public ViewModel create(@NonNull Class c) {
        return ViewModelProvider.Factory.super.create(c);
    }

    /** What a ViewModelProvider asks for: built by the initializers, which get no extras of theirs. */
    @NonNull
    @Override
    public ViewModel create(@NonNull Class c, @NonNull CreationExtras extras) {
        return create(c, ViewModelExtras.EmptyExtras.INSTANCE);
    }

    /**
     * Returns a new ViewModel instance using the initializers set when creating the ViewModelFactory
     * @param c the class of the ViewModel which needs to be instantiated.
     * @param extras Extra information for the instantiation of the ViewModel class
     * @return the ViewModel instance
     */
    @NonNull
    public ViewModel create(@NonNull Class c, @NonNull ViewModelExtras extras) {
        Intrinsics.checkNotNullParameter(c,"modelClass");
        Intrinsics.checkNotNullParameter(extras,"extras");
        ViewModel modelInstance = null;
        // Every initializer is scanned. Classes are compared by equality, so a subclass never
        // matches its parent's entry, and if several entries match, the last one's result wins.
        for(ViewModelInitializer initializer: this.initializers){
            if(Intrinsics.areEqual(initializer.getClazz(),c)){
                Object invoke =  initializer.getInitializer().invoke(extras);
                // A result that is not a ViewModel counts as null and replaces any earlier match.
                modelInstance = invoke instanceof ViewModel ? (ViewModel) invoke : null;
            }
        }
        if(modelInstance != null){
            return modelInstance;
        }
        // Reached when no entry matches, or when the last matching one returned null or a
        // non-ViewModel.
        throw new IllegalArgumentException("No initializer set for given class " + c.getName());
    }
}
