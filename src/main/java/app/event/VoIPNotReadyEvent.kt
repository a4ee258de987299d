/*
 * Data class holding one call id, compared and hashed by that id.
 */
package app.event

data class VoIPNotReadyEvent(val callId: String)
