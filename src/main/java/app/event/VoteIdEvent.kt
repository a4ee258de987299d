/*
 * Carries a single long voteID value and nothing more.
 */
package app.event

class VoteIdEvent(val voteID: Long)
