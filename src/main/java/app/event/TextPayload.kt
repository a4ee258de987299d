/*
 * Carries one string, which may be omitted at construction.
 */
package app.event

class TextPayload(val str: String = "")
