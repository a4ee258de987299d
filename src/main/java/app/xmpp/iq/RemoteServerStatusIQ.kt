/*
 * Queries the status of other servers with a get IQ and decodes the reply into an
 * OtherServersStatusResponse. The request form sends a req element with no payload. The parsed
 * form is built by the nested provider through the no-argument constructor; it collects text nodes
 * under getotherserverstatus and decodes each one through parseResults. Unlike the decoders of the
 * other IQs here, parseResults is public and first checks the IQ type, skipping decoding for error
 * IQs.
 */
package app.xmpp.iq

import com.asim.protobuf.Akeychat.OtherServersStatusResponse
import codec.Base64Codec
import im.utils.Log
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class RemoteServerStatusIQ : IQ {
    /**
     * response set
     */
    var mResponse: OtherServersStatusResponse? = null
    private var resultText: String? = null

    private var isRequest = false

    /**
     * Request and reply forms share this builder: isRequest picks either req with no payload or
     * the stored result text, and a null result writes no element.
     */
    protected override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (isRequest) {
            xml.optElement("req", "")
        } else {
            if (resultText != null)
                xml.optElement("result", resultText)
        }
        return xml
    }

    /**
     * resultText is stored before the type check, so an error IQ still keeps its text. Decoding
     * runs only for other types, and all exceptions are caught here despite the Throws annotation.
     */
    @Throws(Exception::class)
    fun parseResults(parser: XmlPullParser) {
        try {
            resultText = parser.text

            if (type == IQ.Type.error) {
                Log.w("RemoteServerStatusIQ", "error iq return")
                return
            }

            Log.i("RemoteServerStatusIQ", "lwxtest " + resultText)
            mResponse = OtherServersStatusResponse.parseFrom(Base64Codec.decode(resultText))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("RemoteServerStatusIQ", "encounter excp in parse results" + e.message)
        }
    }

    constructor(ft: IQFromTo) : super(
        "getotherserverstatus",
        "http://akey.im/protocol/xmpp/iq/getotherserverstatus"
    ) {
        type = IQ.Type.get
        isRequest = true
    }

    constructor() : super(
        "getotherserverstatus",
        "http://akey.im/protocol/xmpp/iq/getotherserverstatus"
    ) {
        isRequest = false
    }

    class RemoteServerStatusIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            val iq = RemoteServerStatusIQ()
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.TEXT -> iq.parseResults(parser)
                    // Only the getotherserverstatus end tag ends the loop; any other end tag, such
                    // as that of result, is ignored.
                    XmlPullParser.END_TAG -> {
                        if ("getotherserverstatus" == parser.name) {
                            done = true
                        }
                    }
                }

            }

            return iq
        }
    }

    companion object
}
