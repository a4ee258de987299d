/*
 * Open class holding a single boolean support value.
 */
package app.event

open class SupportStateEvent(val support: Boolean)
