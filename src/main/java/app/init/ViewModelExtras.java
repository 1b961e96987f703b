package app.init;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ViewModelExtras {


    /**
     * key which can be used to access data from {@link #get(ExtrasKey)}
     */
    public interface ExtrasKey{};

    /**
     * Insertion-ordered; getValues hands out this map itself, so writes through it change these
     * extras in place.
     */
    private final Map<ExtrasKey, Object> values = new LinkedHashMap<ExtrasKey,Object>();

    /**
     *
     * @return map of the values stored in the extras
     */
    public final Map<ExtrasKey, Object> getValues() {
        return values;
    }

    /**
     *
     * @param key the key to used to identify the extra
     * @return the extra object associated with this key
     */
    @Nullable
    public abstract Object get(@NonNull ExtrasKey key);

    /**
     * Extras that hold no values.
     */
    public static final class EmptyExtras extends ViewModelExtras {

        /**
         * Single shared instance; the private constructor stops any others being created.
         */
        public static final EmptyExtras INSTANCE = new EmptyExtras();

        private EmptyExtras() {}


        /**
         * Returns null for every key, but a null key is still rejected.
         */
        @Override
        public Object get(@NonNull  ViewModelExtras.ExtrasKey key) {
            Intrinsics.checkNotNullParameter(key,"key");
            return null;
        }
    }
}
