/*
 * Queries the server for sign-in records of a user in a group chat room and decodes the protobuf
 * reply. The constructor builds a get request from the current user's JID to the server domain,
 * holding the room name and user name. getIQChildElementBuilder puts both into a
 * MucSignInRecordRequest and writes it as Base64 under "req". Incoming packets go through the
 * nested provider, which creates an empty instance and passes text events to parseResults.
 * parseResults fills rawResult and the MucSignInRecordResponse returned by getMResponse.
 */
package app.xmpp.iq

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import im.utils.Log
import codec.Base64Codec
import com.asim.protobuf.Akeychat
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class MucSignInRecordIQ : IQ {

    private var rawResult: String? = null
    private var response: Akeychat.MucSignInRecordResponse? = null

    private var request = false

    /**
     * Both this and userName stay null on instances built by the provider.
     */
    private var mucRoomName: String?=null
    private var userName: String?=null


    constructor() : super(elementName, namespace) {
        request = false
    }

    constructor(mucroomname: String, username: String) : super(elementName, namespace) {
        setType(Type.get)
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        request = true
        mucRoomName = mucroomname
        // The queried user is passed in separately from the sender, whose JID comes from
        // UserManager.
        this.userName = username
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            this.rawResult = parser.text
            // Errors in Base64 or protobuf decoding are caught below. response is then left as it
            // was.
            this.response = Akeychat.MucSignInRecordResponse.parseFrom(Base64Codec.decode(
                rawResult))
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.w(TAG, "encounter excp in parse results" + ex.message)
        }
    }

    override  fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (request) {
            val reqBuilder = Akeychat.MucSignInRecordRequest.newBuilder()
            // Room and user names are copied directly into the request fields.
            reqBuilder.mucroomname = mucRoomName
            reqBuilder.username = userName
            xml.optElement("req", Base64Codec.encodeBytes(reqBuilder.build().toByteArray()))
        } else {
            // Response instances echo the received Base64 text only when some was parsed.
            if (rawResult != null)
                xml.optElement("result", rawResult)
        }
        return xml
    }

    fun getMResponse(): Akeychat.MucSignInRecordResponse? {
        return response
    }

    fun setMResponse(response: Akeychat.MucSignInRecordResponse?) {
        this.response = response
    }

    class MucSignInRecordProvider : IQProvider<IQ>() {

        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = MucSignInRecordIQ()
            // Ends at the closing mucsignin tag. Each text event before it replaces rawResult.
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
        private const val TAG = "GetSignRecordInfoIQ"

        private const val elementName = "mucsignin"
        /**
         * The "#record" suffix separates this namespace from MucSignInIQ's "#set", because both
         * use the element mucsignin.
         */
        private const val namespace = "http://akey.im/protocol/xmpp/iq/$elementName" + "#record"
    }
}
