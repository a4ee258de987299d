package app.event

/**
 * Requires a tag String; the Int defaults to 1 when callers omit it.
 */
class TagTypePair(val tag: String,val type: Int = 1)
