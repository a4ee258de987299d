/*
 * Declares a view that supplies AutoDispose converters, requested on the main thread.
 */
package ak.im.ui.view

import androidx.annotation.MainThread
import com.uber.autodispose.AutoDisposeConverter
import app.autodispose.AutoDisposeSource

interface AutoDisposeView : AutoDisposeSource{
	@MainThread
	override fun <X : Any?> bindAutoDispose(): AutoDisposeConverter<X>

}
