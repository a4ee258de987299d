/*
 * Stateless marker class with no fields or behaviour.
 */
package app.event

class PingEvent
