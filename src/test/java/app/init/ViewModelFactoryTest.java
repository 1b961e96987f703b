/*
 * Checks that the factory from InitializerBuilder creates only classes that have an initializer
 * and passes them empty extras. ViewModelProvider keeps the created instance in its
 * ViewModelStore, so a second get returns the same object.
 */
package app.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;

public class ViewModelFactoryTest {
    public static class Made extends ViewModel {
        /**
         * Holds the extras the initializer got, for the assertion below.
         */
        final ViewModelExtras extras;

        Made(ViewModelExtras extras) {
            this.extras = extras;
        }
    }

    public static class Unknown extends ViewModel {
    }

    @Test
    public void providerGetsViewModelsFromTheInitializersOnly() {
        InitializerBuilder builder = new InitializerBuilder();
        // The builder is keyed by KClass, so the Java class is converted first; Made::new fits
        // because the initializer is given the extras.
        builder.addInitializer(JvmClassMappingKt.getKotlinClass(Made.class), Made::new);
        ViewModelProvider provider = new ViewModelProvider(new ViewModelStore(), builder.build());

        Made made = provider.get(Made.class);
        assertSame(ViewModelExtras.EmptyExtras.INSTANCE, made.extras);
        assertSame(made, provider.get(Made.class));
        try {
            // A class without an initializer ends in IllegalArgumentException, with a message
            // naming the class.
            provider.get(Unknown.class);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("No initializer set for given class " + Unknown.class.getName(), e.getMessage());
        }
    }
}
