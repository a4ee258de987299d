package app.event

/**
 * Holds a single read-only name String; no validation and identity-based equality.
 */
class NameHolder(val name: String)
