/*
 * Sends a set IQ that signs the current user into a group chat room and decodes the server's
 * protobuf answer. The room-name constructor addresses the packet from the user's JID to the
 * server domain. It also records the room name and whether the sign-in is automatic.
 * getIQChildElementBuilder copies both into a MucSignInRequest and writes it Base64-encoded under
 * "req". For replies, the nested provider creates an empty instance and feeds text events to
 * parseResults, whose decoded MucSignInResponse is read with getMResponse.
 */
package app.xmpp.iq

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import im.utils.Log
import codec.Base64Codec
import com.asim.protobuf.Akeychat.MucSignInRequest
import com.asim.protobuf.Akeychat.MucSignInResponse
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class MucSignInIQ : IQ {

    private var rawResult: String? = null
    private var response: MucSignInResponse? = null

    private var request = false

    /**
     * Null on provider-built instances. Request instances always hold the constructor argument.
     */
    private var mucRoomName: String?=null
    /**
     * Copied into the request's isAutoSignin field as given.
     */
    private var autoSignin:Boolean = false


    constructor() : super(elementName, namespace) {
        request = false
    }

    constructor(mucroomname: String, isAuto:Boolean) : super(elementName, namespace) {
        setType(Type.set)
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        request = true
        mucRoomName = mucroomname
        autoSignin = isAuto
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            // Stored first so the raw reply remains available even when decoding fails.
            this.rawResult = parser.text
            this.response = MucSignInResponse.parseFrom(Base64Codec.decode(
                    rawResult))
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.w(TAG, "encounter excp in parse results" + ex.message)
        }
    }

    override  fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (request) {
            val reqBuilder = MucSignInRequest.newBuilder()
            reqBuilder.mucroomname = mucRoomName
            reqBuilder.isAutoSignin = autoSignin
            // The request's protobuf bytes are Base64-encoded so they fit as XML text.
            xml.optElement("req", Base64Codec.encodeBytes(reqBuilder.build().toByteArray()))
        } else {
            // A response instance that never received text writes no child at all.
            if (rawResult != null)
                xml.optElement("result", rawResult)
        }
        return xml
    }

    fun getMResponse(): MucSignInResponse? {
        return response
    }

    fun setMResponse(response: MucSignInResponse?) {
        this.response = response
    }

    class MucSignInProvider : IQProvider<IQ>() {

        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = MucSignInIQ()
            // Consumes events until the end tag named mucsignin. Every text event in between is
            // decoded, and the last successful one is kept.
            while (true) {
                val eventType = parser.next()

                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.name == elementName) {
                        break
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser)
                }
            }
            return iq
        }
    }

    companion object {
        private const val TAG = "SignIQ"

        /**
         * Shares this element name with MucSignInRecordIQ. Only the "#set" namespace suffix tells
         * the two apart, which matters wherever providers are looked up by element and namespace.
         */
        private const val elementName = "mucsignin"
        private const val namespace = "http://akey.im/protocol/xmpp/iq/$elementName" + "#set"
    }
}
