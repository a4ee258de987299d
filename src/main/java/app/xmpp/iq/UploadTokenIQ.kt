/*
 * Requests an upload token from the server, optionally with an upload policy, and decodes the
 * protobuf reply. The argument constructor validates the duration and stores the receiver, chat
 * type, size and attachment type. It also addresses the packet to ft.to as a get.
 * getIQChildElementBuilder turns these into a GetUploadTokeRequest, Base64-encoded under "req".
 * Incoming packets are built by the nested provider with the no-arg constructor, and text events
 * are passed to parseResults. The decoded reply is read with getmResponse.
 */
package app.xmpp.iq

import android.text.TextUtils
import codec.Base64Codec
import com.alibaba.fastjson.JSONObject
import com.asim.protobuf.Akeychat.AttType
import com.asim.protobuf.Akeychat.ChatType
import com.asim.protobuf.Akeychat.GetUploadTokeRequest
import com.asim.protobuf.Akeychat.GetUploadToketResponse
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class UploadTokenIQ : IQ {

    private var rawResult: String? = null
    private var response: GetUploadToketResponse? = null

    private var request = false

    /**
     * -1 is the value on provider-built instances. Request instances always hold a value of at
     * least zero.
     */
    private var duration: Long = -1
    private var scope = ""
    private var receiver: String? = ""
    private var chatType: ChatType? = null
    private var size: Long = 0
    /**
     * -1 means no attachment type. Only values of zero or more are written into the request.
     */
    private var attachmentType: Int = -1
    private val returnBodyKey = "returnBody"
    private val scopeKey = "scope"
    private val detectMimeKey = "detectMime"
    /**
     * Sent as a literal string. The $(...) placeholders are not filled in by this class.
     */
    private val policyTemplate = "{\"key\":\$(key),\"hash\":\$(etag),\"size\":\$(fsize),\"mimeType\":\$(mimeType),\"width\":\$(imageInfo.width),\"height\":\$(imageInfo.height)}"

    constructor(duration: Long, scope: String, name: String?, chatType: ChatType?, size: Long, ft: IQFromTo, attType:Int) : super(elementName, namespace) {
        // Zero is accepted and only negatives are rejected, so -1 never appears on a request
        // instance.
        if(duration <  0){
            throw IllegalArgumentException("illegal params:"+duration)
        }
        this.request = true
        receiver = name
        this.chatType = chatType
        this.size = size
        this.duration = duration
        this.scope = scope
        setType(Type.get)
        setTo(ft.to)
        this.attachmentType = attType
    }

    constructor() : super(elementName, namespace)

    override  fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (request) {
            val reqBuilder = GetUploadTokeRequest.newBuilder()
            // Since the constructor rejects negatives, an empty scope alone skips this block in
            // practice. In that case the request carries no policy, duration, receiver or
            // attachment type and is an empty protobuf.
            if (duration != -1L && !TextUtils.isEmpty(scope)) {
                val policy = JSONObject()
                policy[scopeKey] = scope
                policy[detectMimeKey] = 0
                policy[returnBodyKey] = policyTemplate
                reqBuilder.policy = policy.toJSONString()
                // Integer division by 1000 drops any remainder, e.g. 90500 becomes 90.
                reqBuilder.duration = duration / 1000
                // Receiver, chat type and size are sent together, and only when a receiver name is
                // present.
                if (!TextUtils.isEmpty(receiver)) {
                    reqBuilder.receiver = receiver
                    reqBuilder.type = chatType
                    reqBuilder.size = size
                }

                // Maps the stored number to the protobuf AttType enum by its numeric value.
                if (attachmentType>=0) reqBuilder.attType = AttType.valueOf(attachmentType)

            }
            xml.optElement("req", Base64Codec.encodeBytes(reqBuilder.build().toByteArray()))
        } else {
            xml.optElement("result", rawResult)
        }
        return xml
    }

    fun getmResponse(): GetUploadToketResponse? {
        return response
    }

    /**
     * The raw text is saved before decoding. On failure the exception is only printed and response
     * keeps its previous value.
     */
    fun parseResults(parser:XmlPullParser){
        try {
            rawResult = parser.text
            this.response = GetUploadToketResponse.parseFrom(Base64Codec.decode(
                    rawResult))

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    class UploadTokenProvider : IQProvider<IQ>() {

        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = UploadTokenIQ()
            // Runs until the uploadtoken closing tag. Every text event before it is decoded in
            // turn.
            while (true) {
                val eventType = parser.next()

                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.name == elementName) {
                        break
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser)
                }
            }
            return iq
        }
    }

    companion object {


        private const val elementName = "uploadtoken"
        private const val namespace = "http://akey.im/protocol/xmpp/iq/$elementName"
    }
}
