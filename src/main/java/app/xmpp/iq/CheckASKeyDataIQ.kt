/*
 * Asks the server to check a username and passcode for a given SecurityOperate, using an IQ of
 * type get, and carries the CheckPasscodeResponse back. The request constructor stores the three
 * values and marks the IQ as a request. getIQChildElementBuilder then packs them into a
 * CheckPasscodeRequest, serializes it and writes the Base64 text in a req element. For replies,
 * the nested provider builds an empty instance and feeds each text node under checkaskeydata to
 * parseResults, which decodes the Base64 protobuf into mResponse.
 */
package app.xmpp.iq

import com.asim.protobuf.Akeychat.CheckPasscodeRequest
import com.asim.protobuf.Akeychat.CheckPasscodeResponse
import com.asim.protobuf.Akeychat.SecurityOperate
import codec.Base64Codec
import im.utils.Log
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class CheckASKeyDataIQ : IQ {

    private var resultText: String? = null

    var mResponse: CheckPasscodeResponse? = null

    /**
     * Only the four-argument constructor sets this and the three fields below, so in request mode
     * none of them is null when the builder reads them.
     */
    private var isRequest = false
    private var username: String? = null
    private var passcode: String? = null
    private var operateType: SecurityOperate? = null

    constructor(fromTo: IQFromTo, name: String, passCode: String, operateType: SecurityOperate) : super(
            "checkaskeydata", "http://akey.im/protocol/xmpp/iq/checkaskeydata") {
        type = IQ.Type.get
        to = fromTo.to
        from = fromTo.from
        this.username = name
        this.passcode = passCode
        this.operateType = operateType
        isRequest = true
    }

    constructor() : super("checkaskeydata", "http://akey.im/protocol/xmpp/iq/checkaskeydata") {
        isRequest = false
    }

    /**
     * Any exception from decoding is swallowed after logging, so callers must check mResponse for
     * null rather than expect a thrown error.
     */
    private fun parseResults(parser: XmlPullParser) {
        try {
            resultText = parser.text
            mResponse = CheckPasscodeResponse.parseFrom(Base64Codec.decode(resultText))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("CheckASKeyDataIQ", "encounter excp in parse results" + e.message)
        }
    }


    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (isRequest) {
            val builder = CheckPasscodeRequest.newBuilder()
            builder.username = username
            builder.passcode = passcode
            // Protobuf builder setters reject null, so this step depends on the request
            // constructor having supplied all three values.
            builder.operate = operateType
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()))
        } else {
            if (resultText != null)
                // A parsed reply writes back the Base64 text it received, unchanged, as its result
                // element.
                xml.optElement("result", resultText)
        }
        return xml
    }


    class CheckASKeyDataIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            val iq = CheckASKeyDataIQ()

            // Ends only on the end tag named checkaskeydata; end tags of nested elements such as
            // result are passed over.
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.TEXT -> iq.parseResults(parser)
                    XmlPullParser.END_TAG ->
                        run {
                            if ("checkaskeydata" == parser.name) {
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
