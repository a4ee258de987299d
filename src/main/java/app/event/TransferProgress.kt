/*
 * Carries an integer progress, a name, and a size kept as text.
 */
package app.event

class TransferProgress(val progress: Int, val name:String, val size: String)
