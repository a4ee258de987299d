package app.autodispose

import androidx.annotation.MainThread
import xa.b_2

/**
 * X is chosen by each caller. Call only on the main thread.
 */
interface AutoDisposeSource {

    @MainThread
    fun <X : Any?> bindAutoDispose(): b_2<X>
}
