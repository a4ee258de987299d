/*
 * Builds and reads the XMPP IQ that fetches the history of a complaint from a given start index.
 * The two-argument constructor makes a get request whose req child holds a Base64-encoded
 * ComplainHistoryRequest with the id and the index. The nested provider creates a reply instance
 * and decodes every text node up to the closing complain_history tag into mResponse through
 * parseResults. Reply instances write back their stored result text instead.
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

class ComplainHistoryIQ : IQ {
    var mResponse: Akeychat.ComplainHistoryResponse? = null
    private var resultText: String? = null
    /**
     * The default of 1 is seen only by reply instances, which never write a req element.
     */
    private var index = 1
    private var isRequest = false
    private var complainId: String? = null

    constructor() : super("complain_history", "http://akey.im/protocol/xmpp/iq/complain_history") {
        isRequest = false
    }

    constructor(key: String, startIndex: Int) : super("complain_history", "http://akey.im/protocol/xmpp/iq/complain_history") {
        // The get request goes from the signed-in user's JID to the configured server domain.
        type = IQ.Type.get
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        isRequest = true
        complainId = key
        index = startIndex
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            // The raw text is kept even if decoding fails, so resultText can be set while
            // mResponse stays null.
            resultText = parser.text
            mResponse = Akeychat.ComplainHistoryResponse.parseFrom(Base64Codec.decode(resultText))
            Log.debug("QueryNewComplaintIQ", "QueryNewComplaintIQ rep is $mResponse")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("QueryNewComplaintIQ", "encounter excp in parse results" + e.message)
        }
    }

    override fun getIQChildElementBuilder(builder: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        // Closes the opening child tag before the nested element is written.
        builder.append(">")
        if (isRequest) {
            val req = Akeychat.ComplainHistoryRequest.newBuilder()
            req.setId(complainId)
            // For example, ComplainHistoryIQ(id, 3) encodes index 3 next to the id in the same
            // protobuf message.
            req.setIndex(index)
            Log.debug("QueryNewComplaintIQ", "req is " + req.build())
            builder.optElement("req", Base64Codec.encodeBytes(req.build().toByteArray()) as CharSequence)

        } else {
            if (resultText != null) {
                builder.optElement("result", resultText)
            }
        }
        return builder
    }

    companion object

    class ComplainHistoryIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = ComplainHistoryIQ()
            var done = false
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.START_TAG
                    -> {
                    }

                    XmlPullParser.END_TAG
                    -> if (parser.name == "complain_history") {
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
