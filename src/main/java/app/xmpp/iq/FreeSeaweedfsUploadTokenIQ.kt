/*
 * Wraps a token request and its reply in one XMPP IQ. The three-argument constructor builds an
 * outgoing get request addressed to ft.to that holds a record type and a size. The no-argument
 * constructor is what the nested provider creates for an incoming reply. On send, the request is
 * serialized as protobuf, encoded with Base64Codec and written in a req element, while a reply
 * instance writes its raw text back in a result element. getmResponse exposes the reply once
 * parseResults has decoded it.
 */
package app.xmpp.iq

import com.asim.protobuf.Akeychat
import codec.Base64Codec
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class FreeSeaweedfsUploadTokenIQ : IQ {
    fun getmResponse(): Akeychat.GetSeaweedfsUploadTokenResponse? {
        return this.response
    }
    private var rawResponse: String? = null
    private var size: Long = 0
    private var isRequest: Boolean = false
    /**
     * Only the request constructor sets this value, and only the request branch of serialization
     * reads it.
     */
    private var recordType: Akeychat.RecordType? = null
    private var response: Akeychat.GetSeaweedfsUploadTokenResponse? = null

    constructor(type: Akeychat.RecordType, size: Long, ft: IQFromTo) : super(ELEMENT_NAME, NAME_SPACE) {
        this.isRequest = true
        this.recordType = type
        this.size = size
        this.setType(IQ.Type.get)
        this.to = ft.to
    }

    constructor() : super(ELEMENT_NAME, NAME_SPACE) {
        this.isRequest = false
    }

    override fun getIQChildElementBuilder(xml: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        // Ends the child element's opening tag so that the req or result element nests inside it.
        xml.append(">")
        if (this.isRequest) {
            val builder
                    = Akeychat.GetFreeSeaweedfsUploadTokenRequest.newBuilder()
            builder.type = recordType
            builder.size = size
            xml.optElement(GET_TOKEN_REQ, Base64Codec.encodeBytes(builder.build().toByteArray()))
        } else {
            xml.optElement(GET_TOKEN_RESULT, this.rawResponse)
        }
        return xml
    }

    @Throws(Exception::class)
    fun parseResults(pullParser: XmlPullParser) {
        try {
            this.rawResponse = pullParser.text
            // A failed decode is only printed. At that point rawResponse already holds the new
            // text and response stays as it was.
            this.response = Akeychat.GetSeaweedfsUploadTokenResponse.parseFrom(Base64Codec.decode(this.rawResponse))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    class FreeSeaweedfsUploadTokenIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(pullParser: XmlPullParser, initialDepth: Int): IQ {
            var eventType: Int
            val iq = FreeSeaweedfsUploadTokenIQ()
            var done = false

            while (!done) {
                eventType = pullParser.next()
                // The last text event before the closing tag decides the result.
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

    companion object {
        const val ELEMENT_NAME = "freeseaweedfschunksuploadtoken"
        const val NAME_SPACE = "http://messaging.example/protocol/xmpp/iq/$ELEMENT_NAME"
        private const val GET_TOKEN_REQ = "req"
        private const val GET_TOKEN_RESULT = "result"
    }
}
