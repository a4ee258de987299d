package app.event

import android.app.Activity

/**
 * Data class holding an Activity reference; equality defers to that Activity's equals.
 */
data class FinishOtherSameNameActivityEvent(val activity: Activity)
