/*
 * Carries a password check to the server as an XMPP IQ and holds the decoded reply. The
 * two-argument constructor makes a get request, copies both to and from from the IQFromTo, and
 * stores the password for serialization. The no-argument constructor is the provider's empty reply
 * holder. On send, the password is placed in a protobuf request, encoded with Base64Codec and
 * written in a req element. On receipt, the provider passes text nodes to the private
 * parseResults, and mResponse exposes the result.
 */
package app.xmpp.iq

import im.utils.Log
import com.asim.protobuf.Akeychat
import codec.Base64Codec
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class PasswordCheckIQ : IQ {
    /**
     * This is a read-write view of response. Assigning it replaces the decoded reply but leaves
     * rawResponse alone, and rawResponse is what a reply re-serializes.
     */
    var mResponse: Akeychat.PasswordCheckResponse?
        get() = this.response
        set(value) {
            this.response = value
        }
    private var rawResponse: String? = null
    private var isRequest: Boolean = false
    private var response: Akeychat.PasswordCheckResponse? = null
    private var password: String? = null


    constructor() : super(ELEMENT_NAME, NAME_SPACE) {
        this.isRequest = false
    }

    constructor(fromTo: IQFromTo, pwd: String) : super(ELEMENT_NAME, NAME_SPACE) {
        this.setType(IQ.Type.get)
        this.to = fromTo.to
        this.from = fromTo.from
        this.isRequest = true
        this.password = pwd
    }

    override fun getIQChildElementBuilder(xml: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        xml.append(">")
        if (this.isRequest) {
            val builder
                    = Akeychat.PasswordCheckRequest.newBuilder()
            builder.setPassword(this.password)
            xml.optElement(PASSWORD_REQ, Base64Codec.encodeBytes(builder.build().toByteArray()))
        } else {
            // A reply with no parsed text writes nothing inside the child element.
            if (this.rawResponse != null)
                xml.optElement(PASSWORD_RESULT, this.rawResponse)
        }
        return xml
    }

    @Throws(Exception::class)
    private fun parseResults(pullParser: XmlPullParser) {

        try {
            this.rawResponse = pullParser.text
            // Decode failures are printed and logged at warn level under TAG. The IQ is still
            // returned, with response unchanged.
            this.response = Akeychat.PasswordCheckResponse.parseFrom(Base64Codec.decode(this.rawResponse))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w(TAG, "encounter excp in parse results" + e.message)
        }

    }

    companion object {
        const val ELEMENT_NAME = "checkpassword"
        const val NAME_SPACE = "http://messaging.example/protocol/xmpp/iq/$ELEMENT_NAME"
        const val PASSWORD_RESULT = "result"
        private const val PASSWORD_REQ = "req"
        private const val TAG = "CheckPwdIQ"
    }

    class PasswordCheckIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(pullParser: XmlPullParser, initialDepth: Int): IQ {
            var eventType: Int
            val iq = PasswordCheckIQ()
            var done = false

            while (!done) {
                eventType = pullParser.next()
                // Each text event overwrites the stored result, so the last one wins. The loop
                // stops at the closing checkpassword tag.
                if (eventType != XmlPullParser.TEXT) {
                    if (eventType == XmlPullParser.END_TAG && pullParser.name == PasswordCheckIQ.ELEMENT_NAME) {
                        done = true
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Calling the private parseResults works here because Kotlin lets a nested
                    // class use private members of its outer class.
                    iq.parseResults(pullParser)
                }
            }

            return iq
        }
    }


}
