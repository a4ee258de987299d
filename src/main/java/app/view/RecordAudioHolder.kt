/*
 * Bundles the audio send listener with the recording view that one holder supplies.
 */
package app.view

interface RecordAudioHolder {
    val audioSend: ChatStateListener
    val recordAudioView: RecordAudioView
}
