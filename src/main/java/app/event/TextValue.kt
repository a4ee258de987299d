package app.event

/**
 * Holds one read-only String; as a plain class, equality is by reference.
 */
class TextValue(val b: String)
