/*
 * Carries a string id together with a long seqo value.
 */
package app.event

class SequencedIdEvent(val id: String, val seqo: Long)
