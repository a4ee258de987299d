// Stand-in for Anko's small helpers (org.jetbrains.anko:anko-commons, not served): attempt and dip.
package org.jetbrains.anko

import android.content.Context

data class AttemptResult<out T>(val value: T?, val error: Throwable?)

/** Runs [f], returning its value or the Throwable it threw. */
inline fun <T, R> T.attempt(f: T.() -> R): AttemptResult<R> =
    try {
        AttemptResult(f(), null)
    } catch (e: Throwable) {
        AttemptResult(null, e)
    }

/** [value] density-independent pixels in pixels. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
