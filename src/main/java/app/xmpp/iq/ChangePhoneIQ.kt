/*
 * Carries a phone number change as an XMPP IQ of type set. The four-argument constructor builds an
 * outgoing request: its reqId and SMS code are packed into a PhoneNumberChangeSubRequest protobuf
 * and sent Base64-encoded in a req element. Replies are read by the nested provider, which creates
 * an empty instance and hands every text node inside the phonenumberchange element to
 * parseResults. There the Base64 text is decoded into mResponse. The isRequest flag is fixed by
 * the chosen constructor and decides which of the two payloads the element builder writes.
 */
package app.xmpp.iq

import com.asim.protobuf.Akeychat.PhoneNumberChangeSubRequest
import com.asim.protobuf.Akeychat.PhoneNumberChangeSubResponse
import codec.Base64Codec
import im.utils.Log
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class ChangePhoneIQ : IQ {
    /**
     * response set
     */
    var mResponse: PhoneNumberChangeSubResponse? = null
    private var resultText: String? = null


    private var isRequest = false
    private var reqId: String? = null
    private var smsCode: String? = null

    constructor(fromTo: IQFromTo, reqId: String, smsCode: String) : super("phonenumberchange",
            "http://akey.im/protocol/xmpp/iq/phonenumberchange") {
        type = IQ.Type.set
        to = fromTo.to
        from = fromTo.from
        isRequest = true
        this.reqId=reqId
        this.smsCode=smsCode

    }


    /**
     * Empty default constructor, used for parsed results
     */
    constructor() : super("phonenumberchange", "http://akey.im/protocol/xmpp/iq/phonenumberchange") {
        isRequest = false
    }

    /**
     * Stores the raw text before decoding, so resultText holds the last text node seen even when
     * that decode throws. Exceptions are logged, not rethrown, so a malformed reply on a fresh
     * instance still yields an IQ whose mResponse is null.
     */
    private fun parseResults(parser: XmlPullParser) {
        try {
            resultText = parser.text
            mResponse = PhoneNumberChangeSubResponse.parseFrom(Base64Codec.decode(resultText))

        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("ChangePhoneIQ", "encounter excp in parse results" + e.message)
        }

    }

    protected override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Closes the child element's opening tag by hand before any nested element is written.
        xml.append(">")
        if (isRequest) {
            val builder = PhoneNumberChangeSubRequest.newBuilder()
            builder.reqid=reqId
            builder.smscode=smsCode
            // The request travels as Base64 text of the serialized protobuf, the same encoding
            // parseResults reverses on replies.
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()))
        } else {
            if (resultText != null)
                xml.optElement("result", resultText)
        }
        return xml
    }

    class ChangePhoneIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            val iq = ChangePhoneIQ()

            // For <phonenumberchange><result>…</result></phonenumberchange> the events are:
            // START_TAG result (ignored), TEXT (decoded), END_TAG result (name differs, so the
            // loop goes on), then END_TAG phonenumberchange, which stops the loop with the parser
            // on the IQ's own end tag.
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.TEXT -> iq.parseResults(parser)
                    XmlPullParser.END_TAG ->
                        run {
                            if ("phonenumberchange" == parser.name) {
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
