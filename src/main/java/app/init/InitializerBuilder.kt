package app.init

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * A builder that collects [ViewModelInitializer]s and builds a factory from them.
 */
class InitializerBuilder {

  private val initializers = mutableListOf<ViewModelInitializer>()

  /**
   * Adds an initializer for the given view model class.
   *
   * @param clazz the [KClass] of the view model.
   * @param initializer the function creating the view model.
   */
  fun <T : ViewModel> addInitializer(
    clazz: KClass<T>,
    initializer: ViewModelExtras.() -> T
  ) {
    // Only the Java class is kept; adding the same class twice keeps both entries.
    initializers.add(ViewModelInitializer(clazz.java, initializer))
  }

  /**
   * Each build copies the current initializers into a new array, so later additions do not reach
   * an already built factory.
   */
  fun build(): ViewModelProvider.Factory = ViewModelFactory(*initializers.toTypedArray())
}
