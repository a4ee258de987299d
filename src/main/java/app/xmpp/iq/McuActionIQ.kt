/*
 * Builds and reads the set IQ that sends an action on a conference call for a given user. The
 * three-argument constructor stores the call id, the user name and the action type. The builder
 * turns them into a Base64-encoded McuActionRequest inside a req child, sent from the user's JID
 * to the server domain. The nested provider decodes the reply text into mResponse until the
 * closing mcuaction tag.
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

class McuActionIQ : IQ {
    var mResponse: Akeychat.McuActionResponse? = null
    private var callId: String? = null
    private var username: String? = null
    private var action: Akeychat.McuActionType? = null
    private var resultText: String? = null //String类型的<result>元素内容。
    /**
     * True only for instances made with the three-argument constructor; it decides whether req or
     * result is written.
     */
    private var isRequest = false

    constructor() : super("mcuaction", "http://akey.im/protocol/xmpp/iq/mcuaction") {
        isRequest = false
    }

    constructor(id: String, name: String, action: Akeychat.McuActionType) :
            super("mcuaction", "http://akey.im/protocol/xmpp/iq/mcuaction") {
        // The set request goes from the signed-in user's JID to the configured server domain, so
        // both managers must be ready before this constructor runs.
        type = IQ.Type.set
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        isRequest = true
        callId = id
        username = name
        this.action = action
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            // The text is stored before decoding, so a failed decode leaves the raw text but no
            // mResponse.
            resultText = parser.text
            mResponse = Akeychat.McuActionResponse.parseFrom(Base64Codec.decode(resultText))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("UpdataMcuIQ", "encounter excp in parse results" + e.message)
        }
    }

    override fun getIQChildElementBuilder(xml: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        // Closes the opening mcuaction tag before the nested element is written.
        xml.append(">")
        if (isRequest) {
            var requestMcuAction = Akeychat.McuActionRequest.newBuilder()
            // The Kotlin property assignments call the protobuf builder setters for the call id,
            // user name and action.
            requestMcuAction.callId = callId
            requestMcuAction.username = username
            requestMcuAction.action = (action)
            xml.optElement("req", Base64Codec.encodeBytes(requestMcuAction.build().toByteArray()) as CharSequence)
        } else {
            // Reply instances write back their result text only when some text was parsed.
            if (resultText != null) {
                xml.optElement("result", resultText)
            }
        }
        return xml
    }

    companion object

    class McuActionIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = McuActionIQ()
            var done = false
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.START_TAG
                    -> {

                    }

                    XmlPullParser.END_TAG
                    -> if (parser.name == "mcuaction") {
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
