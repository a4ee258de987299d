/*
 * Requests the approval list for a username with an IQ get and keeps the server's
 * GetApprovalListResponse. The request constructor sets the addressing and the username, and
 * getIQChildElementBuilder sends them as a Base64Codec-encoded GetApprovalListRequest in the req
 * element. GetApprovalListIQProvider builds a response-mode instance and passes text events to
 * parseResults. parseResults stores both the raw text and the decoded response, so the raw text
 * can be written back as the result element.
 */
package app.xmpp.iq

import im.utils.Log
import codec.Base64Codec
import com.asim.protobuf.Akeychat.GetApprovalListRequest
import com.asim.protobuf.Akeychat.GetApprovalListResponse
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class GetApprovalListIQ : IQ {
    private var isRequest = false
    private var resultText: String? = null
    private var username: String
    private var response: GetApprovalListResponse? = null

    var mResponse: GetApprovalListResponse?
        get() = response
        set(approvar) {
            response = approvar
        }

    constructor(fromTo: IQFromTo, n: String) : super(
        "getapprovelist",
        "http://akey.im/protocol/xmpp/iq/getapprovelist"
    ) {
        type = Type.get
        to = fromTo.to
        from = fromTo.from
        username = n
        isRequest = true
    }

    /**
     * 供provider使用
     */
    constructor() : super(
        "getapprovelist",
        "http://akey.im/protocol/xmpp/iq/getapprovelist"
    ) {
        username = ""
        // A response-mode instance serializes resultText instead of a request, so it never sends
        // this empty username.
        isRequest = false
    }

    class GetApprovalListIQProvider : IQProvider<IQ?>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            val iq = GetApprovalListIQ()
            while (!done) {
                when (parser.next()) {
                    // Each text event overwrites the previous resultText and response, so the last
                    // text inside the element wins.
                    XmlPullParser.TEXT -> iq.parseResults(parser)
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "getapprovelist") {
                            done = true
                        }
                    }
                }
            }
            return iq
        }
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            resultText = parser.text
            // If decoding fails, resultText still keeps the raw text while response keeps its
            // earlier value, which is null on a fresh instance.
            response = GetApprovalListResponse.parseFrom(Base64Codec.decode(resultText))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w(LOG_TAG, "encounter excp in parse results" + e.message)
        }
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (isRequest) {
            val builder = GetApprovalListRequest.newBuilder()
            builder.username = username
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()))
        } else {
            // A response with nothing parsed writes an empty child element.
            if (null != resultText) {
                xml.optElement("result", resultText)
            }
        }
        return xml
    }

    companion object {
        private const val LOG_TAG = "GetApprovalListIQ"
    }
}
