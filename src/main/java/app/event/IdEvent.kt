/*
 * Carries a single string id, with equality left to object identity.
 */
package app.event

class IdEvent(val id: String)
