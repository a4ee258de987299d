/*
 * Holds one read-only String; instances compare by reference, not by content.
 */
package app.event

class ComeValueHolder(val come: String)
