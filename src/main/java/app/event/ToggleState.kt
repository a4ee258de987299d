package app.event

/**
 * Carries one read-only Boolean in the open property; identity-based equality.
 */
class ToggleState(val open: Boolean)
