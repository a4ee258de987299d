/*
 * Builds and reads the IQ that asks for a complaint's cancel request id. The one-argument
 * constructor makes an outgoing get, addressed to the configured XMPP domain from the current
 * user, carrying a Base64 CanceledComplainReqIDRequest with the complaint id under req. The
 * provider fills a blank instance from the reply text and decodes it into mResponse, and the raw
 * text is written back under result if the IQ is serialized again.
 */
package app.xmpp.iq

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import codec.Base64Codec
import com.asim.protobuf.Akeychat.CanceledComplainReqIDRequest
import com.asim.protobuf.Akeychat.CanceledComplainReqIDResponse
import im.utils.Log
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

/**
 * Asks the server for the request id (reqid) under which one complaint can be cancelled; the
 * server sends the verification code for it. Sent as a get to the server domain.
 */
class CancelComplainReqIdIQ : IQ {

    private var rawResult: String? = null
    private var request = false
    private var complainId: String? = null

    var mResponse: CanceledComplainReqIDResponse? = null

    /**
     * The provider uses this constructor for replies. request stays false and complainId stays
     * null.
     */
    constructor() : super(elementName, namespace)

    constructor(id: String) : super(elementName, namespace) {
        type = Type.get
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        request = true
        complainId = id
    }

    /**
     * The raw text is kept before decoding. A bad Base64 or protobuf payload is only logged,
     * leaving mResponse null while rawResult holds the text.
     */
    private fun parseResults(parser: XmlPullParser) {
        try {
            rawResult = parser.text
            mResponse = CanceledComplainReqIDResponse.parseFrom(Base64Codec.decode(rawResult))
        } catch (ex: Exception) {
            Log.w(TAG, "encounter excp in parse results" + ex.message)
        }
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Closes the child element's start tag before req or result is appended.
        xml.append(">")
        if (request) {
            val req = CanceledComplainReqIDRequest.newBuilder().setId(complainId).build()
            // An id given as the empty string is still sent. optElement skips the element only
            // when its content is null.
            xml.optElement("req", Base64Codec.encodeBytes(req.toByteArray()))
        } else if (rawResult != null) {
            xml.optElement("result", rawResult)
        }
        return xml
    }

    class CancelComplainReqIdProvider : IQProvider<IQ>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = CancelComplainReqIdIQ()
            // Stops at the end tag named canceled_complain_req. Each text event before it is
            // decoded in turn, so the last text wins.
            while (true) {
                val eventType = parser.next()
                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.name == elementName) break
                } else if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser)
                }
            }
            return iq
        }
    }

    companion object {
        private const val TAG = "CancelComplainReqIdIQ"
        const val elementName = "canceled_complain_req"
        const val namespace = "http://akey.im/protocol/xmpp/iq/$elementName"
    }
}

/** The same IQ under the name the notification list uses. */
typealias CancelComplaintReqIdIQ = CancelComplainReqIdIQ
