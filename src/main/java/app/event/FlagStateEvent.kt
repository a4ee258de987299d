/*
 * Carries one boolean, shaped like FlagEvent but a distinct type.
 */
package app.event

class FlagStateEvent(val b: Boolean)
