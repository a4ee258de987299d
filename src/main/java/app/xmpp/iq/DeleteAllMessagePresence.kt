/*
 * Defines an empty presence extension, an x element with a fixed clean-all-messages namespace and
 * no content, together with its provider. The provider reads parser events until the closing x tag
 * and returns a new empty instance, so a parsed element carries no data beyond its presence in the
 * stanza.
 */
package app.xmpp.iq

import im.utils.Log
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser

open class DeleteAllMessagePresence : ExtensionElement {

    override fun getElementName(): String {
        return "x"
    }

    override fun getNamespace(): String {
        return "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun"
    }

    override fun toXML(enclosingNamespace: String?): String {
        // Serializes as an empty element pair, so no attribute other than xmlns is ever sent.
        return "<$elementName xmlns=\"$namespace\"></$elementName>"
    }


    class DeleteAllMessagePresenceProvider : ExtensionElementProvider<DeleteAllMessagePresence>() {
        override fun parse(parser: XmlPullParser, ininPath: Int): DeleteAllMessagePresence {
            val invite = DeleteAllMessagePresence()
            var done = false
            while (!done) {
                try {
                    val eventType = parser.next()
                    val name = parser.name
                    // Matches any closing tag named x, whatever its namespace.
                    if (eventType == XmlPullParser.END_TAG && "x" == name) {
                        done = true
                    }
                } catch (e: Exception) {
                    // A parse error ends the loop early, but an empty instance is still returned.
                    Log.w(TAG, "parse excp")
                    e.printStackTrace()
                    break
                }

            }
            return invite
        }
    }

    companion object {
        private val TAG = "DeleteAllMessagePresence"
    }
}
