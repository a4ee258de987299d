package app.event

/**
 * Data class with one String; two instances are equal when the strings match.
 */
data class InitAPPPathEvent(val come: String)
