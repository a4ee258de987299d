/*
 * Marker type with no state, left open so subclasses can extend it.
 */
package app.event

open class EmptyMarkerEvent
