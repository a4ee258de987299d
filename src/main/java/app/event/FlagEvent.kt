/*
 * Carries one boolean flag; as a plain class it compares by identity.
 */
package app.event

class FlagEvent(val b: Boolean)
