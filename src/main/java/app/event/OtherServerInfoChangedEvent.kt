package app.event

/**
 * Posted when the info of another server changed.
 */
class OtherServerInfoChangedEvent
