/*
 * Builds and reads one XMPP IQ that carries an upload token request out and the server's reply
 * back. The five-argument constructor makes an outgoing get request addressed to ft.to, and the
 * no-argument constructor is the empty holder the nested provider fills when a reply arrives. On
 * send, getIQChildElementBuilder serializes a protobuf request, encodes it with Base64Codec and
 * writes it in a req element, while a received instance writes its stored raw text back in a
 * result element. The provider passes text nodes to parseResults, after which getmResponse returns
 * the decoded reply or null.
 */
package app.xmpp.iq

import android.text.TextUtils
import com.alibaba.fastjson.JSONObject
import com.asim.protobuf.Akeychat
import codec.Base64Codec
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

open class FreeQiniuUploadTokenIQ : IQ {
    fun getmResponse(): Akeychat.GetUploadToketResponse? {
        return this.response
    }
    private var response: Akeychat.GetUploadToketResponse? = null
    private var rawResponse: String? = null
    /**
     * The value -1 marks an instance with no duration. The request constructor rejects negative
     * values, so only received instances keep -1.
     */
    private var duration: Long = -1
    private var scope = ""
    private val returnBodyKey = "returnBody"
    private val scopeKey = "scope"
    private val detectMimeKey = "detectMime"
    /**
     * This string is stored unchanged as the policy's returnBody value, and its $(...)
     * placeholders are sent unfilled.
     */
    private val policyTemplate = "{\"key\":\$(key),\"hash\":\$(etag),\"size\":\$(fsize),\"mimeType\":\$(mimeType)," + "\"width\":\$(imageInfo.width),\"height\":\$(imageInfo.height)}"
    private var isRequest: Boolean = false
    private lateinit var mRecordType: Akeychat.RecordType
    private var size: Long = 0

    constructor(
        duration: Long, scope: String,
        recordType: Akeychat.RecordType, size: Long, ft: IQFromTo
    ) : super(
        ELEMENT_NAME, NAME_SPACE
    ) {
        if (duration < 0) throw IllegalArgumentException("illegal params:$duration")
        this.isRequest = true
        this.mRecordType = recordType
        this.size = size
        this.duration = duration
        this.scope = scope
        this.setType(IQ.Type.get)
        this.to = ft.to
    }


    constructor() : super(ELEMENT_NAME, NAME_SPACE)

    @Throws(Exception::class)
    fun parseResults(pullParser: XmlPullParser) {
        try {
            this.rawResponse = pullParser.text
            // rawResponse is assigned before decoding. If decoding fails, it holds the new text
            // while response keeps its earlier value, which is null on a first failure.
            this.response = Akeychat.GetUploadToketResponse.parseFrom(Base64Codec.decode(this.rawResponse))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun getIQChildElementBuilder(xml: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        // Closes the child element's opening tag so that the req or result element nests inside
        // it.
        xml.append(">")
        if (this.isRequest) {
            val builder
                    = Akeychat.GetFreeQiniuUploadTokenRequest.newBuilder()
            // A request already has a duration of at least 0, so in practice only a blank scope
            // leaves the protobuf request without policy, duration, size or type.
            if (duration != (-1).toLong() && !TextUtils.isEmpty(scope)) {
                val policy = JSONObject()
                policy[scopeKey] = scope
                policy[detectMimeKey] = 0
                policy[returnBodyKey] = policyTemplate
                builder.setPolicy(policy.toJSONString())
                // Integer division by 1000 truncates, so a duration of 90500 is sent as 90.
                builder.setDuration(duration / 1000)
                builder.setSize(size)
                builder.type = mRecordType
            }
            xml.optElement(FREE_QINIU_UPLOAD_TOKEN_REQ, Base64Codec.encodeBytes(builder.build().toByteArray()))
        } else {
            xml.optElement(GET_TOKEN_RESULT, this.rawResponse)
        }
        return xml
    }

    class FreeQiniuUploadTokenIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(pullParser: XmlPullParser, initialDepth: Int): IQ {
            var eventType: Int
            val iq = FreeQiniuUploadTokenIQ()
            var done = false

            while (!done) {
                eventType = pullParser.next()
                // Every text event before the closing freeqiniuuploadtoken tag goes through
                // parseResults, and each call overwrites the previous result.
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
        const val ELEMENT_NAME = "freeqiniuuploadtoken"
        const val NAME_SPACE = "http://messaging.example/protocol/xmpp/iq/$ELEMENT_NAME"
        private const val FREE_QINIU_UPLOAD_TOKEN_REQ = "req"
        private const val GET_TOKEN_RESULT = "result"
    }


}
