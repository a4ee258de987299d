/*
 * Carries one boolean allow flag; the class is open for subclassing.
 */
package app.event

open class AllowStateEvent(val allow: Boolean)
