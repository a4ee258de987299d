/*
 * On API levels 26 and 27 only, passes uncaught coroutine exceptions to the handler returned by
 * Thread's hidden static getUncaughtExceptionPreHandler, which is found by reflection. The lookup
 * runs on first use and its outcome is cached, so later calls skip reflection.
 */
package app.coroutines

import android.os.Build
import kotlinx.coroutines.CoroutineExceptionHandler
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 在 Android O 和 O_MR1 上，通过反射拿到 Thread 的 getUncaughtExceptionPreHandler，
 * 并把协程中未处理的异常交给这个预处理器
 * **/
class PreHandlerExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * Holding this object means the method has not been looked up yet; afterwards the field holds
     * the Method, or null if the lookup failed.
     */
    @Volatile
    private var _preHandler: Any? = this

    private fun resolvePreHandler(): Method? {
        val result = runCatching {
            val method = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
            // Requires static and public because the method is later called with no receiver.
            val isStatic = Modifier.isStatic(method.modifiers) && Modifier.isPublic(method.modifiers)
            if (isStatic) method else null
        }

        val preHandler = result.getOrNull()
        _preHandler = preHandler
        return preHandler
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Other API levels return at once without handling the exception.
        if (!(Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) return
        val preHandler = when (val tmp = _preHandler) {
            this -> resolvePreHandler()
            else -> tmp as Method?
        }

        (if (preHandler != null) {
            preHandler(null)
        } else {
            null
        } as? Thread.UncaughtExceptionHandler)?.uncaughtException(
            Thread.currentThread(),
            exception
        )

    }

}
