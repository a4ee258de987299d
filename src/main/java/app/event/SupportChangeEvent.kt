/*
 * Carries one boolean support flag, left open so subclasses may extend it.
 */
package app.event

open class SupportChangeEvent(val support:Boolean)
