/*
 * Pairs a text string with an integer code, with no other state.
 */
package app.event

class TextCodePair(val str: String, val code: Int)
