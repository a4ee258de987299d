/*
 * Sends a phone number change request over XMPP and keeps the server's decoded answer. The
 * three-argument constructor builds a get IQ, takes to and from from the IQFromTo, and stores the
 * phone number and operation token. The no-argument constructor serves as the provider's holder
 * for incoming replies. Requests are written as a Base64Codec-encoded protobuf inside a req
 * element, and replies echo their raw text in a result element. The provider feeds text nodes to
 * parseResults, and mResponse returns the decoded answer.
 */
package app.xmpp.iq

import im.utils.Log
import com.asim.protobuf.Akeychat
import codec.Base64Codec
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class PhoneNumberChangeIQ : IQ {
    private var isRequest: Boolean = false
    /**
     * Assigning this replaces only the decoded response, and serialization still writes
     * rawResponse.
     */
    var mResponse: Akeychat.PhoneNumberChangeReqResponse?
        get() = this.response
        set(value) {
            this.response = value
        }
    private var rawResponse: String? = null
    private var response: Akeychat.PhoneNumberChangeReqResponse? = null
    private var phone: String? = null
    private var opToken: String? = null

    constructor() : super(ELEMENT_NAME, NAME_SPACE) {
        this.isRequest = false
    }

    constructor(fromTo: IQFromTo, phone: String, token: String) : super(ELEMENT_NAME, NAME_SPACE) {
        this.setType(IQ.Type.get)
        this.to = fromTo.to
        this.from = fromTo.from
        this.isRequest = true
        this.phone = phone
        opToken = token
    }

    override fun getIQChildElementBuilder(xml: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        xml.append(">")
        if (this.isRequest) {
            val builder
                    = Akeychat.PhoneNumberChangeReqRequest.newBuilder()
            // opToken and phone are set only by the request constructor, from its non-null
            // arguments, and this branch runs only for such requests.
            builder.setOpToken(opToken)
            builder.setPhonenumber(this.phone)
            xml.optElement(requestChangePhoneNumberIQReq, Base64Codec.encodeBytes(builder.build().toByteArray()))
        } else {
            if (this.rawResponse != null)
                // The !! is needed because rawResponse is a mutable property, which Kotlin cannot
                // smart-cast after the null check.
                xml.optElement(requestChangePhoneNumberIQResult, this.rawResponse!!)
        }
        return xml
    }

    @Throws(Exception::class)
    private fun parseResults(pullParser: XmlPullParser) {

        try {
            this.rawResponse = pullParser.text
            // On a failed decode the error is printed and logged under REQUEST_CHANGE_PHONE_TAG.
            // rawResponse keeps the new text and response keeps its earlier value.
            this.response = Akeychat.PhoneNumberChangeReqResponse.parseFrom(Base64Codec.decode(this.rawResponse))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w(REQUEST_CHANGE_PHONE_TAG, "encounter excp in parse results" + e.message)
        }

    }

    companion object {
        const val ELEMENT_NAME = "phonenumberchangerequest"
        const val NAME_SPACE = "http://messaging.example/protocol/xmpp/iq/$ELEMENT_NAME"
        const val requestChangePhoneNumberIQReq = "req"
        const val requestChangePhoneNumberIQResult = "result"
        private const val REQUEST_CHANGE_PHONE_TAG = "RequestChangePhoneIQ"
    }

    class PhoneNumberChangeIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(pullParser: XmlPullParser, initialDepth: Int): IQ {
            var eventType: Int
            val iq = PhoneNumberChangeIQ()
            var done = false

            while (!done) {
                eventType = pullParser.next()
                // TEXT events are parsed; END_TAG named phonenumberchangerequest ends the
                // loop. Several text events leave only the last one's result.
                if (eventType != XmlPullParser.TEXT) {
                    if (eventType == XmlPullParser.END_TAG && pullParser.name == ELEMENT_NAME) {
                        done = true
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(pullParser)
                }
            }

            return iq
        }
    }


}
