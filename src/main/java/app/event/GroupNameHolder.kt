package app.event

/**
 * Holds one read-only String for a group name; plain identity equality.
 */
class GroupNameHolder(val groupSimpleName: String)
