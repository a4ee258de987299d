/*
 * Builds and reads a get IQ that sends a list of complaint IDs to the server and carries back its
 * protobuf reply. The list constructor marks the packet as a request, addressed from the current
 * user's JID to the configured XMPP domain. getIQChildElementBuilder then writes the IDs as a
 * Base64-encoded protobuf "req" child. For incoming packets the nested provider builds an empty
 * instance and feeds each text event to parseResults. parseResults keeps the raw Base64 and
 * decodes it into the response that getMResponse returns.
 */
package app.xmpp.iq

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import im.utils.Log
import codec.Base64Codec
import com.asim.protobuf.Akeychat.BulkCanceledComplainReqIDRequest
import com.asim.protobuf.Akeychat.BulkCanceledComplainReqIDResponse
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class BulkCancelComplaintIQ : IQ {

    /**
     * Base64 text exactly as received. It is stored before decoding, so it survives a decode
     * failure and is still written back as the result child.
     */
    private var rawResult: String? = null
    private var response: BulkCanceledComplainReqIDResponse? = null

    /**
     * Chooses which child getIQChildElementBuilder writes. It is true only for instances made by
     * the list constructor.
     */
    private var request = false

    private var complainIds: List<String>?=null


    constructor() : super(elementName, namespace) {
        request = false
    }

    constructor( key: List<String>) : super(elementName, namespace) {
        setType(Type.get)
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        request = true
        complainIds = key
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            this.rawResult = parser.text
            // Malformed Base64 or protobuf bytes are caught below. In that case response keeps its
            // previous value, which is null on a fresh instance.
            this.response = BulkCanceledComplainReqIDResponse.parseFrom(Base64Codec.decode(
                rawResult))
            Log.debug(TAG, "rep is " + response)
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.w(TAG, "encounter excp in parse results" + ex.message)
        }
    }

    override  fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Closes the opening tag so the children that follow land inside the element.
        xml.append(">")
        if (request) {
            val reqBuilder = BulkCanceledComplainReqIDRequest.newBuilder()

            // IDs go into the request in list order, and duplicates are sent as given.
            reqBuilder.addAllId(complainIds)
            xml.optElement("req", Base64Codec.encodeBytes(reqBuilder.build().toByteArray()))

            Log.debug(TAG, "req is " + reqBuilder.build())
        } else {
            if (rawResult != null)
                xml.optElement("result", rawResult)
        }
        return xml
    }

    fun getMResponse(): BulkCanceledComplainReqIDResponse? {
        return response
    }

    fun setMResponse(response: BulkCanceledComplainReqIDResponse?) {
        this.response = response
    }

    class BulkCancelComplaintProvider : IQProvider<IQ>() {

        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = BulkCancelComplaintIQ()
            // Reads until this element's closing tag. When several text events arrive, rawResult
            // holds the last one, while response holds the last one that decoded.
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
        private const val TAG = "BulkCancelComplaintIQ"

        private const val elementName = "bulk_canceled_complain_req"
        private const val namespace = "http://akey.im/protocol/xmpp/iq/$elementName"
    }
}
