/*
 * Stateless marker class that holds no data.
 */
package app.event

class TriggerEvent
