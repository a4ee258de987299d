package app.event

/**
 * Open so subclasses may add state; stores an Int with no range check.
 */
open class ProgressHolder(val precent: Int)
