/*
 * Data class holding the string with, equal when those strings match.
 */
package app.event

data class SessionChangedEvent(val with: String)
