/*
 * Requests a screen clear for one group chat room and holds the server's
 * MucroomClearScreenResponse. Building with a room name produces an IQ of type get whose req
 * element carries a Base64-encoded MucroomClearScreenRequest naming that room. Incoming replies go
 * through ClearScreenIQProvider, which starts from the no-argument constructor and passes each
 * text node inside the clearscreen element to parseResults for decoding. getIQChildElementBuilder
 * branches on isRequest, so the same class writes either the request payload or the received
 * result text.
 */
package app.xmpp.iq

import com.asim.protobuf.Akeychat.MucroomClearScreenRequest
import com.asim.protobuf.Akeychat.MucroomClearScreenResponse
import codec.Base64Codec
import im.utils.Log
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

/**
 * 清屏
 */
class ClearScreenIQ : IQ {
    /**
     * attributes
     */
    private var groupName: String? = null

    /**
     * response set
     */
    var mResponse: MucroomClearScreenResponse? = null
    /**
     * Keeps the Base64 reply text as received; it is written back as the result element when this
     * instance is serialized.
     */
    private var resultText: String? = null

    private var isRequest = false

    constructor(fromTo: IQFromTo, groupName: String) : super(
        "clearscreen",
        "http://akey.im/protocol/xmpp/iq/clearscreen"
    ) {
        type = IQ.Type.get
        to = fromTo.to
        from = fromTo.from
        isRequest = true
        this.groupName = groupName
    }

    /**
     * Empty default constructor, used for parsed results
     */
    constructor() : super("clearscreen", "http://akey.im/protocol/xmpp/iq/clearscreen") {
        isRequest = false
    }

    /**
     * Called once per text node, so with several text nodes the last one wins for resultText,
     * while mResponse is replaced only when a decode succeeds.
     */
    private fun parseResults(parser: XmlPullParser) {
        try {
            resultText = parser.text
            mResponse = MucroomClearScreenResponse.parseFrom(Base64Codec.decode(resultText))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("MucroomClearScreenIQ", "encounter excp in parse results" + e.message)
        }

    }

    protected override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (isRequest) {
            val builder = MucroomClearScreenRequest.newBuilder()
            // The room name becomes the protobuf's mucroom field. It is non-null here because only
            // the request constructor sets both it and isRequest.
            builder.mucroom = groupName
            xml.optElement(
                "req",
                Base64Codec.encodeBytes(builder.build().toByteArray())
            )
        } else {
            if (resultText != null) {
                xml.optElement(
                    "result",
                    resultText
                )
            }
        }
        return xml
    }

    class ClearScreenIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(
            parser: XmlPullParser,
            initDepth: Int
        ): IQ {
            var done = false
            val iq = ClearScreenIQ()
            while (!done) {
                when (parser.next()) {
                    // Opening tags, including the nested result element, need no action; their
                    // text arrives as a separate TEXT event.
                    XmlPullParser.START_TAG -> {
                    }
                    XmlPullParser.TEXT -> iq.parseResults(parser)

                    XmlPullParser.END_TAG ->
                        run {
                            // Stops on the IQ's own end tag, leaving the parser on the clearscreen
                            // end tag when the provider returns.
                            if ("clearscreen" == parser.name) {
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
