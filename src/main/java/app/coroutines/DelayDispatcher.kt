/*
 * Defines a sealed main dispatcher type that can also delay, so its implementations must live in
 * this module and package.
 */
package app.coroutines

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

@OptIn(InternalCoroutinesApi::class)
sealed class DelayDispatcher : MainCoroutineDispatcher(), Delay {
    /**
     * Narrows immediate so that it too can delay.
     */
    abstract override val immediate: DelayDispatcher

    abstract override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>)
}
