/*
 * Carries a single long reviewID value and nothing else.
 */
package app.event

class ReviewIdEvent(val reviewID: Long)
