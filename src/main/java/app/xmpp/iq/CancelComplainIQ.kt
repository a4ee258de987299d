/*
 * Builds and reads the cancel-complaint IQ. The two-argument constructor makes an outgoing set,
 * addressed to the configured XMPP domain from the current user, whose child element carries a
 * Base64 CancelComplainRequest under req. For the server's reply, the provider creates an empty
 * instance and decodes the Base64 text into mResponse. It also keeps the raw text, so writing the
 * reply back out gives it under result.
 */
package app.xmpp.iq

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import codec.Base64Codec
import com.asim.protobuf.Akeychat.CancelComplainRequest
import com.asim.protobuf.Akeychat.CancelComplainResponse
import im.utils.Log
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

/**
 * Cancels a complaint: the request id from CancelComplainReqIdIQ (or the complaint id) with the
 * verification code the user received. Sent as a set to the server domain.
 */
class CancelComplainIQ : IQ {

    private var rawResult: String? = null
    private var request = false
    private var reqId: String? = null
    private var code: String? = null

    var mResponse: CancelComplainResponse? = null

    /**
     * The provider uses this constructor, so request stays false and the child element writes
     * result rather than req.
     */
    constructor() : super(elementName, namespace)

    constructor(reqId: String, code: String) : super(elementName, namespace) {
        type = Type.set
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        request = true
        this.reqId = reqId
        this.code = code
    }

    /**
     * The raw text is stored before decoding. If Base64 decoding or protobuf parsing fails, only a
     * warning is logged, rawResult still holds the text and mResponse stays unset.
     */
    private fun parseResults(parser: XmlPullParser) {
        try {
            rawResult = parser.text
            mResponse = CancelComplainResponse.parseFrom(Base64Codec.decode(rawResult))
        } catch (ex: Exception) {
            Log.w(TAG, "encounter excp in parse results" + ex.message)
        }
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Ends the child element's start tag so that req or result follows as its content.
        xml.append(">")
        if (request) {
            val req = CancelComplainRequest.newBuilder().setReqid(reqId).setCode(code).build()
            // The request carries the reqid and code as a protobuf, serialized and then Base64
            // encoded. optElement writes an element only when its content is not null.
            xml.optElement("req", Base64Codec.encodeBytes(req.toByteArray()))
        } else if (rawResult != null) {
            xml.optElement("result", rawResult)
        }
        return xml
    }

    class CancelComplainProvider : IQProvider<IQ>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = CancelComplainIQ()
            // Loops until the end tag named cancel_complain. Every text event on the way is
            // parsed, whichever element holds it, so the last text seen sets rawResult.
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
        private const val TAG = "CancelComplainIQ"
        const val elementName = "cancel_complain"
        const val namespace = "http://akey.im/protocol/xmpp/iq/$elementName"
    }
}

/** The same IQ under the name the notification list uses. */
typealias CancelComplaintSubmitIQ = CancelComplainIQ
