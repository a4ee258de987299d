package app.event

/**
 * Holds one String in a public read-only property; compared by identity.
 */
class PasswordHolder(val pwd: String)
