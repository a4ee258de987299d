/*
 * Asks the server for a signed upload URL and reads back a GetAWSUploadUrlResponse. The request
 * constructor stores the upload parameters and chooses the target: the receiver's own server when
 * the receiver is written with '#', otherwise ft.to. getIQChildElementBuilder turns those fields
 * into a Base64Codec-encoded GetAWSUploadUrlRequest in the req element. GetAwsUploadIQProvider
 * builds a response-mode instance, and parseResults fills resultText and response, which callers
 * read through mResponse.
 */
package app.xmpp.iq

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import im.utils.Log
import im.utils.StringUtils
import codec.Base64Codec
import com.asim.protobuf.Akeychat.AttType
import com.asim.protobuf.Akeychat.ChatType
import com.asim.protobuf.Akeychat.GetAWSUploadUrlRequest
import com.asim.protobuf.Akeychat.GetAWSUploadUrlResponse
import com.asim.protobuf.Akeychat.RecordType
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class GetAwsUploadIQ : IQ {
    private var key: String = ""
    private var duration: Long = 0
    private var httpMethod: String = ""
    private var recordType: RecordType? = null
    private var receiver: String? = null
    private var chatType: ChatType? = null
    private var size: Long = 0
    private var isRequest = false
    /**
     * Negative means "not set": -1 by default, in which case no attachment type is sent.
     */
    private var attType: Int = -1
    private var resultText: String? = null
    private var response: GetAWSUploadUrlResponse? = null

    /**
     * 生成一个 请求发出去的IQ
     */
    constructor(
        key: String, duration: Long, httpMethod: String, recordType: RecordType,
        receiver: String?, chatType: ChatType?, size: Long, ft: IQFromTo, attType: Int
    ) : super("aws_signed_url", "http://akey.im/protocol/xmpp/iq/aws_signed_url") {

        // From ft only the to address is used, and only when the receiver has no server part.
        isRequest = true
        this.key = key
        this.duration = duration
        this.httpMethod = httpMethod
        this.recordType = recordType
        if (StringUtils.isContainsSplicer(receiver)) {
            val receiverParts = receiver!!.split("#")
            // For example, "bob#s2" sends receiver "bob" to the domain of server "s2". If "s2" is
            // unknown, the receiver is cleared and to is left unset.
            this.receiver = receiverParts[0]
            val serverById = AppConfigManager.getInstance().getServerById(receiverParts[1])
            if (null != serverById) {
                to = UserManager.getDomainJid(serverById.domain)
            } else {
                this.receiver = ""
                Log.i("GetAwsUploadIQ", "serverById is null")
            }
        } else {
            this.receiver = receiver
            to = ft.to
        }
        this.chatType = chatType
        this.size = size
        type = IQ.Type.get
        this.attType = attType
    }

    /**
     * 接收者生成IQ
     */
    constructor() : super("aws_signed_url", "http://akey.im/protocol/xmpp/iq/aws_signed_url") {
        isRequest = false
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (isRequest) {
            val builder = GetAWSUploadUrlRequest.newBuilder()
            builder.key = key
            builder.duration = duration
            builder.httpMethod = httpMethod
            builder.type = recordType
            // A null receiver is simply left out of the request.
            receiver?.let { builder.receiver = it }
            // chatType is assigned directly, and protobuf setters reject null, so it must be
            // non-null when a request is serialized.
            builder.chatType = chatType
            builder.size = size
            if (attType >= 0)
                // Non-negative numbers are mapped through the generated AttType.valueOf lookup. A
                // number with no matching enum value makes valueOf return null, which the setter
                // rejects.
                builder.attType = AttType.valueOf(attType)
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()))
        } else {
            // Echoes the raw reply text; Smack's optElement skips it while resultText is still
            // null.
            xml.optElement("result", resultText)
        }
        return xml
    }

    class GetAwsUploadIQProvider : IQProvider<IQ?>() {

        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            val iq = GetAwsUploadIQ()
            while (!done) {
                val eventType = parser.next()
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser)
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.name == "aws_signed_url") {
                        done = true
                    }
                }
            }
            return iq
        }
    }


    fun parseResults(parser: XmlPullParser) {
        try {
            // resultText is kept even when decoding then fails, and the error is only printed.
            resultText = parser.text
            response = GetAWSUploadUrlResponse.parseFrom(Base64Codec.decode(resultText))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 获取这个iq的结果。
     */
    @get:JvmName("getmResponse")
    val mResponse: GetAWSUploadUrlResponse?
        get() = response

    companion object
}
