/*
 * Open class carrying a boolean support flag that subclasses can reuse.
 */
package app.event

open class SupportNotifyEvent(val support: Boolean)
