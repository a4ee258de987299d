/*
 * Carries a single read-only Boolean; as a plain class, equality is by identity.
 */
package app.event

class BooleanFlag(val b: Boolean)
