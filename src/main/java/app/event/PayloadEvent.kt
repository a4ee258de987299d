/*
 * Carries a single non-null payload, which may be of any type.
 */
package app.event

class PayloadEvent(val obj: Any)
