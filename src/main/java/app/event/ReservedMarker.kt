package app.event

/**
 * Final class without members; each instance is unique and carries no data.
 */
class ReservedMarker
