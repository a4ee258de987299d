/*
 * Data class carrying an integer count, compared and hashed by that value.
 */
package app.event

data class GroupCountChangeEvent(val count:Int)
