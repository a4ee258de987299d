package app.event

/**
 * Data class with one Boolean, so instances with the same value are equal.
 */
data class GroupReceiptEvent(val support: Boolean)
