package model

/** A discovery node's probe score, reported when probing it failed. */
data class NodeScoreRecord(val id: String, val score: Int)
