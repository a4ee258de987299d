/*
 * Asks the server for the list of external applications and decodes the protobuf reply. The
 * request constructor takes both addresses from an IQFromTo value rather than looking up the
 * current user and server domain. The request body carries no caller data: it always sets the
 * platform to Android and supportParallel to true. Responses are built by the nested provider,
 * which passes text events to parseResults. parseResults stores the Base64 text and the decoded
 * ExternalApplicationsResponse.
 */
package app.xmpp.iq

import im.utils.Log
import codec.Base64Codec
import com.asim.protobuf.Akeychat.AppPlt
import com.asim.protobuf.Akeychat.ExternalApplicationsRequest
import com.asim.protobuf.Akeychat.ExternalApplicationsResponse
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class ExternalAppsIQ : IQ {

    /**
     * Raw Base64 reply text. It is set before decoding and re-emitted under "result" by response
     * instances.
     */
    private var rawResult: String? = null
    private var response: ExternalApplicationsResponse? = null

    /**
     * False for provider-built instances and true for the IQFromTo constructor.
     */
    private var request = false


    constructor() : super(elementName, namespace) {
        request = false
    }

    constructor( fromTo:IQFromTo) : super(elementName, namespace) {
        setType(Type.get)
        setTo(fromTo.to)
        setFrom(fromTo.from)
        request = true
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            this.rawResult = parser.text
            // Any decode failure is caught and logged below, and response then keeps its earlier
            // value.
            this.response = ExternalApplicationsResponse.parseFrom(Base64Codec.decode(
                rawResult))
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.w(TAG, "encounter excp in parse results" + ex.message)
        }
    }

    override  fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        // Only request instances build a body. Response instances write a result child only when
        // text was received.
        if (request) {
            val reqBuilder = ExternalApplicationsRequest.newBuilder()
            reqBuilder.appPlt = AppPlt.Android
            reqBuilder.supportParallel = true
            xml.optElement("req", Base64Codec.encodeBytes(reqBuilder.build().toByteArray()))
        } else {
            if (rawResult != null)
                xml.optElement("result", rawResult)
        }
        return xml
    }

    fun getMResponse(): ExternalApplicationsResponse? {
        return response
    }

    /**
     * Replaces the decoded reply but leaves rawResult, which is what serialization writes.
     */
    fun setMResponse(response: ExternalApplicationsResponse?) {
        this.response = response
    }

    class ExternalAppsProvider : IQProvider<IQ>() {

        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = ExternalAppsIQ()
            // Stops at this element's closing tag. Each text event before it overwrites rawResult.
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
        private const val TAG = "QueryExternalAppIQ"

        private const val elementName = "externalapplications"
        private const val namespace = "http://akey.im/protocol/xmpp/iq/$elementName"
    }
}
