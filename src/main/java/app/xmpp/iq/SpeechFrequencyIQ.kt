/*
 * Asks the server for the speech frequency limit counts of a list of group sessions and holds the
 * GetSpeechFrequencyLimitCountResponse it returns. The request constructor addresses the IQ itself
 * from app-wide singletons and keeps the session id list. getIQChildElementBuilder turns that list
 * into a GetSpeechFrequencyLimitCountRequest, serializes it and writes it as Base64 in a req
 * element. Replies are parsed by the nested provider, which creates an empty instance and passes
 * each text node under speechfrequency to parseResults, where the Base64 protobuf is decoded into
 * mResponse.
 */
package app.xmpp.iq

import im.utils.Log
import com.asim.protobuf.Akeychat
import codec.Base64Codec
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class SpeechFrequencyIQ : IQ {
    /**
     * response set
     */
    var mResponse: Akeychat.GetSpeechFrequencyLimitCountResponse? = null
    private var resultText: String? = null


    private var isRequest = false
    /**
     * Holds the ids passed to the request constructor; stays null on parsed replies, which never
     * reach the request branch that reads it.
     */
    private var sessionIds: ArrayList<String>? = null

    constructor(mucroomname: ArrayList<String>) : super(
        "speechfrequency",
        "http://akey.im/protocol/xmpp/iq/getspeechfrequency"
    ) {
        type = IQ.Type.get
        // Addresses come from the configured server's xmppDomain and the current user's jid, so
        // both singletons must be set up before this constructor runs.
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        isRequest = true
        sessionIds = mucroomname
    }


    /**
     * Empty default constructor, used for parsed results
     */
    constructor() : super(
        "speechfrequency",
        "http://akey.im/protocol/xmpp/iq/getspeechfrequency"
    ) {
        isRequest = false
    }

    /**
     * Decode failures are logged under the tag QuerySpeakFrequencyIQ and otherwise ignored, so
     * mResponse stays null on a fresh parsed instance.
     */
    private fun parseResults(parser: XmlPullParser) {
        try {
            resultText = parser.text
            mResponse =
                Akeychat.GetSpeechFrequencyLimitCountResponse.parseFrom(Base64Codec.decode(resultText))

        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("QuerySpeakFrequencyIQ", "encounter excp in parse results" + e.message)
        }

    }

    protected override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (isRequest) {
            val builder = Akeychat.GetSpeechFrequencyLimitCountRequest.newBuilder()
            // Each id becomes one repeated sessionId entry, appended in list order; for ids [a, b]
            // the request holds two entries.
            builder.addAllSessionId(sessionIds)
            xml.optElement(
                "req",
                Base64Codec.encodeBytes(builder.build().toByteArray())
            )
        } else {
            if (resultText != null)
                xml.optElement("result", resultText)
        }
        return xml
    }

    class SpeechFrequencyIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            val iq = SpeechFrequencyIQ()
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> {

                    }
                    XmlPullParser.TEXT -> iq.parseResults(parser)

                    XmlPullParser.END_TAG ->
                        run {
                            // The loop runs until the speechfrequency end tag, passing over
                            // START_TAG events and nested end tags.
                            if ("speechfrequency" == parser.name) {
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
