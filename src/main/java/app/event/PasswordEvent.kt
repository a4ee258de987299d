/*
 * Carries one password string as its only field.
 */
package app.event

class PasswordEvent(val pwd: String)
