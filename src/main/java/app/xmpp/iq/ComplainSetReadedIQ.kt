/*
 * Builds and reads the set IQ that marks a list of complaints as read on the server. The list
 * constructor puts every id into one ComplainSetReadedRequest, encodes it in Base64 and sends it
 * as the req child. The nested provider builds a reply instance with the no-argument constructor
 * and decodes the text in the reply into mResponse. It keeps reading until the closing
 * complain_set_readed tag.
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

class ComplainSetReadedIQ : IQ {
    var mResponse: Akeychat.ComplainSetReadedResponse? = null
    private var resultText: String? = null
    private var isRequest = false
    /**
     * Only request instances set this list; reply instances leave it null.
     */
    private var complainIds: List<String>? = null

    constructor() : super("complain_set_readed", "http://akey.im/protocol/xmpp/iq/complain_set_readed") {
        isRequest = false
    }

    constructor(key: List<String>) : super("complain_set_readed", "http://akey.im/protocol/xmpp/iq/complain_set_readed") {
        // This IQ uses type set, unlike the detail and history queries, which use get.
        type = IQ.Type.set
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        isRequest = true
        complainIds = key
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            resultText = parser.text
            // The result text is assigned before decoding, so a decode error still leaves the raw
            // text in place.
            mResponse = Akeychat.ComplainSetReadedResponse.parseFrom(Base64Codec.decode(resultText))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("ComplaintSetReadIQ", "encounter excp in parse results" + e.message)
        }
    }

    override fun getIQChildElementBuilder(builder: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        builder.append(">")
        if (isRequest) {
            val req = Akeychat.ComplainSetReadedRequest.newBuilder()
            // All ids go into one repeated field; for example, a list of two ids gives one req
            // element with two id entries.
            req.addAllId(complainIds)
            builder.optElement("req", Base64Codec.encodeBytes(req.build().toByteArray()) as CharSequence)
        } else {
            // Reply instances write their result child only when text was parsed.
            if (resultText != null) {
                builder.optElement("result", resultText)
            }
        }
        return builder
    }

    companion object

    class ComplainSetReadedIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = ComplainSetReadedIQ()
            var done = false
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.START_TAG
                    -> {
                    }

                    XmlPullParser.END_TAG
                    -> if (parser.name == "complain_set_readed") {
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
