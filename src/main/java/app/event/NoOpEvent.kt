package app.event

/**
 * Stateless, memberless class; instances differ only by identity, never by content.
 */
class NoOpEvent
