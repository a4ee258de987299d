/*
 * Data class with a single boolean support flag, compared by value.
 */
package app.event

data class SupportCustomServiceChangeEvent(val support: Boolean)
