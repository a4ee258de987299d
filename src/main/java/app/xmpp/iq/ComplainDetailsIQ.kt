/*
 * Builds and reads the XMPP IQ that asks the server for the details of one complaint. The key
 * constructor makes an outgoing get request that carries a Base64-encoded ComplainDetailsRequest.
 * The nested provider builds reply instances with the no-argument constructor and passes each text
 * node inside the reply to parseResults, which fills mResponse. Callers should read mResponse only
 * after the provider has returned.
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

class ComplainDetailsIQ : IQ {
    /**
     * Stays null until a reply text decodes without error; a failed decode leaves it unchanged.
     */
    var mResponse: Akeychat.ComplainDetailsResponse? = null
    private var resultText: String? = null
    /**
     * Chooses which child the builder writes: req for outgoing requests, result for parsed
     * replies.
     */
    private var isRequest = false
    private var complainId: String? = null

    constructor() : super("new_complain_details", "http://akey.im/protocol/xmpp/iq/new_complain_details") {
        isRequest = false
    }

    constructor(key: String) : super("new_complain_details", "http://akey.im/protocol/xmpp/iq/new_complain_details") {
        // The request goes from the signed-in user's JID to the configured server domain, so both
        // managers must be ready before this constructor runs.
        type = IQ.Type.get
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        isRequest = true
        complainId = key
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            // The raw Base64 text is stored before decoding, so it is kept even when decoding
            // throws.
            resultText = parser.text
            mResponse = Akeychat.ComplainDetailsResponse.parseFrom(Base64Codec.decode(resultText))
            Log.debug("QueryNewComplaintDetailIQ", "rep is $mResponse")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("QueryNewComplaintDetailIQ", "encounter excp in parse results" + e.message)
        }
    }

    override fun getIQChildElementBuilder(builder: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        // Closes the opening tag of the child element so that the nested req or result element can
        // follow it.
        builder.append(">")
        if (isRequest) {
            val req = Akeychat.ComplainDetailsRequest.newBuilder()
            req.setId(complainId)
            Log.debug("QueryNewComplaintDetailIQ", "req is " + req.build())
            builder.optElement("req", Base64Codec.encodeBytes(req.build().toByteArray()) as CharSequence)

        } else {
            if (resultText != null) {
                // Writes back the raw Base64 reply text that parseResults stored.
                builder.optElement("result", resultText)
            }
        }
        return builder
    }

    companion object

    class ComplainDetailsIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = ComplainDetailsIQ()
            var done = false
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.START_TAG
                    -> {
                    }

                    XmlPullParser.END_TAG
                    -> if (parser.name == "new_complain_details") {
                        done = true
                    }

                    XmlPullParser.TEXT // <result>
                    -> iq.parseResults(parser)
                }
            }
            return iq
        }
    }
}
