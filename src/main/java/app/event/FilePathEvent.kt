/*
 * Carries a single file path string and holds no other state.
 */
package app.event

class FilePathEvent(val path : String)
