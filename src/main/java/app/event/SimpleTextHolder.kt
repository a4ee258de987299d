package app.event

/**
 * Wraps one read-only String; two instances with equal text are not equal.
 */
class SimpleTextHolder(val s: String)
