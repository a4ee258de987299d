/*
 * Stateless marker class; its instances hold no data.
 */
package app.event

class SignalEvent
