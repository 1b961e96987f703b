package app.init;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A mutable extras class which allows overriding and addition of values.
 */
public final class MutableExtras extends ViewModelExtras {

    public MutableExtras(){
        // Mask 1 makes the copy start from the empty extras, so the null initialExtras is never read.
        this(null,1,null);
    }

    /**
     *
     * @param initialExtras this object will contain all the entries in initialExtras and allows changes
     */
    public MutableExtras(@NonNull ViewModelExtras initialExtras) {
        Intrinsics.checkNotNullParameter(initialExtras,"initialExtras");
        // Entries are copied into this object's own map, so later sets leave initialExtras unchanged; the
        // values themselves are shared.
        this.getValues().putAll(initialExtras.getValues());
    }

    /**
     *
     * @param key the type of data to retrieve
     * @return an object of the associated class type or null if not set
     */
    @Nullable
    @Override
    public Object get(@NonNull ViewModelExtras.ExtrasKey key) {
        Intrinsics.checkNotNullParameter(key,"key");
        return getValues().get(key);
    }

    /**
     * sets the given value for the given key
     * @param v Value to set
     */
    public final void set(@NonNull ViewModelExtras.ExtrasKey key, @Nullable Object v) {
        Intrinsics.checkNotNullParameter(key,"key");
        // A null value is stored as given, and get then returns null, the same as for a missing
        // key.
        getValues().put(key,v);
    }

    /**
     * Starts from {@link ViewModelExtras.EmptyExtras#INSTANCE} instead of {@code initialExtras} when bit 0 of {@code mask} is set.
     */
    public MutableExtras(@Nullable ViewModelExtras initialExtras, int mask, @Nullable DefaultConstructorMarker marker) {
        // With bit 0 clear, initialExtras is used as given and must be non-null, because the delegated
        // constructor rejects null.
        this((mask & 1) != 0 ? ViewModelExtras.EmptyExtras.INSTANCE : initialExtras);
    }

}
