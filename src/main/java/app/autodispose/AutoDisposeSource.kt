/*
 * Declares one main-thread method that returns an AutoDispose converter for any type.
 */
package app.autodispose

import androidx.annotation.MainThread
import com.uber.autodispose.AutoDisposeConverter

interface AutoDisposeSource {

    @MainThread
    fun <X : Any?> bindAutoDispose(): AutoDisposeConverter<X>
}
