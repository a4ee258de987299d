/*
 * Asks the server for the user's askeydata state for one SecurityOperate, and holds the decoded
 * reply. The request constructor sets the addressing and the operation, and
 * getIQChildElementBuilder sends them as a Base64Codec-encoded QueryUserAskeydataStateRequest.
 * QueryUserAskeyDataStateIQProvider builds a response-mode instance and passes text events to
 * parseResults, which stores the raw text and the decoded response in mResponse for callers to
 * read.
 */
package app.xmpp.iq

import im.utils.Log
import codec.Base64Codec
import com.asim.protobuf.Akeychat
import com.asim.protobuf.Akeychat.QueryUserAskeydataStateRequest
import com.asim.protobuf.Akeychat.QueryUserAskeydataStateResponse
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class QueryUserAskeyDataStateIQ : IQ {
    private var resultText: String? = null
    private var operateType: Akeychat.SecurityOperate? = null

    /**
     * Public and writable. It is filled only by parseResults, and stays null when decoding fails.
     */
    var mResponse: Akeychat.QueryUserAskeydataStateResponse? = null

    /**
     * 供request使用
     */
    constructor(fromTo: IQFromTo, operateType: Akeychat.SecurityOperate) : super(
        "queryuseraskeydatastate",
        "http://akey.im/protocol/xmpp/iq/queryuseraskeydatastate"
    ) {
        type = Type.get
        to = fromTo.to
        from = fromTo.from
        this.operateType = operateType
        // Property initializers, including isRequest = false below, run before any secondary
        // constructor body, so this assignment takes effect even though the declaration comes
        // later.
        isRequest = true
    }


    /**
     * Decides whether getIQChildElementBuilder writes the req element or echoes the parsed result.
     */
    private var isRequest = false

    /**
     * 供provider使用
     */
    constructor() : super(
        "queryuseraskeydatastate",
        "http://akey.im/protocol/xmpp/iq/queryuseraskeydatastate"
    ) {
        this.isRequest = false
    }

    class QueryUserAskeyDataStateIQProvider : IQProvider<IQ?>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            val iq = QueryUserAskeyDataStateIQ()
            while (!done) {
                when (parser.next()) {
                    // Each text event replaces the previous resultText and mResponse.
                    XmlPullParser.TEXT -> iq.parseResults(parser)
                    XmlPullParser.END_TAG -> if (parser.name == "queryuseraskeydatastate") {
                        done = true
                    }
                }
            }
            return iq
        }
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            resultText = parser.text
            // resultText keeps the raw text even if this decode throws; the error is printed and
            // logged.
            mResponse = QueryUserAskeydataStateResponse.parseFrom(Base64Codec.decode(resultText))

        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("UserASKeyStateIQ", "encounter excp in parse results" + e.message)
        }
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (isRequest) {
            val builder = QueryUserAskeydataStateRequest.newBuilder()
            // Protobuf setters reject null, so only instances from the request constructor, which
            // always set operateType, may take this branch.
            builder.operate = operateType
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()))
        } else {
            // Without parsed text, a response-mode instance writes an empty child element.
            if (resultText != null)
                xml.optElement("result", resultText)
        }

        return xml
    }

    companion object
}
