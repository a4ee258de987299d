/*
 * Builds and reads the get IQ that asks for an upload token for a file. The request constructor
 * stores the file key, duration, HTTP method, record type, receiver, chat type, size and
 * attachment type. It also picks the IQ's destination from the receiver. The builder packs these
 * values into a Base64-encoded GetAliyunfsUploadTokenRequest. The nested provider builds a reply
 * instance, decodes its text through parseResults and exposes the result through getmResponse.
 */
package app.xmpp.iq

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import im.utils.Log
import im.utils.StringUtils
import codec.Base64Codec
import com.asim.protobuf.Akeychat
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class GetAliyunfsUploadTokenIQ : IQ {
    /**
     * Private here, so callers read it through getmResponse.
     */
    private var mResponse: Akeychat.GetAliyunfsUploadTokenResponse? = null
    private var resultText: String? = null //String类型的<result>元素内容。
    private var isRequest = false
    private var key = ""
    private var duration: Long = 0
    private var httpMethod = ""
    private var recordType: Akeychat.RecordType? = null
    private var receiver: String? = null
    private var chatType: Akeychat.ChatType? = null
    private var size: Long = 0
    /**
     * -1 means that no attachment type is sent; only values of 0 or more are written.
     */
    private var attType = -1

    //Request
    constructor(key: String, duration: Long, httpMethod: String, recordType: Akeychat.RecordType
                , receiver: String?, chatType: Akeychat.ChatType?, size: Long, ft: IQFromTo, attType: Int)
            : super("aliyunfsuploadtoken", "http://akey.im/protocol/xmpp/iq/aliyunfsuploadtoken") {
        isRequest = true
        this.key = key
        this.duration = duration
        this.httpMethod = httpMethod
        this.recordType = recordType
        // When the receiver carries a server suffix, it is split on '#'. For example, "u1#s2"
        // gives receiver "u1" and looks up server "s2".
        if (StringUtils.isContainsSplicer(receiver)) {
            val receiverParts = receiver?.split("#")
            this.receiver = receiverParts!![0]
            val server = AppConfigManager.getInstance().getServerById(receiverParts[1])
            if (server != null) {
                // Sends the IQ to the domain JID of the server found from the suffix.
                to = UserManager.getDomainJid(server.domain)
            } else {
                // If no server matches the suffix, the receiver is blanked and the destination is
                // not set in this branch.
                this.receiver = ""
                Log.i("GetAliyunfsUploadTokenIQ", "serverById is null")
            }

        } else {
            this.receiver = receiver
            // A plain receiver keeps the destination given by the caller's IQFromTo.
            to = ft.to
        }
        this.chatType = chatType
        this.size = size
        type = Type.get
        this.attType = attType
    }

    //Result
    constructor() : super("aliyunfsuploadtoken", "http://akey.im/protocol/xmpp/iq/aliyunfsuploadtoken") {
        isRequest = false
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (isRequest) {
            //<req>子元素。
            val requestBuilder = Akeychat.GetAliyunfsUploadTokenRequest.newBuilder()
            requestBuilder.setKey(key)
            requestBuilder.duration = (duration)
            requestBuilder.setHttpMethod(httpMethod)
            requestBuilder.setType(recordType)
            // A null receiver is left out of the request message.
            receiver?.let { requestBuilder.setReceiver(it) }
            requestBuilder.setChatType(chatType)
            requestBuilder.size = (size)
            if (attType >= 0) {
                // Converts the stored number to the matching AttType value; the guard above skips
                // the -1 default.
                val type = Akeychat.AttType.valueOf(attType)
                requestBuilder.setAttType(type)
            }
            xml.optElement("req", Base64Codec.encodeBytes(requestBuilder.build().toByteArray()) as CharSequence)
        } else {
            //<result>子元素。
            xml.optElement("result", resultText)
        }
        return xml
    }

    fun getmResponse(): Akeychat.GetAliyunfsUploadTokenResponse? {
        return mResponse
    }

    fun parseResults(parser: XmlPullParser) {
        try {
            // The text is kept even when decoding throws; the exception is only printed, not
            // logged.
            resultText = parser.text //取得<result>元素内容（Base64编码的String）
            mResponse = Akeychat.GetAliyunfsUploadTokenResponse.parseFrom(Base64Codec.decode(resultText))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object

    class GetAliyunfsUploadTokenIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = GetAliyunfsUploadTokenIQ()
            var done = false
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.START_TAG
                    -> {

                    }

                    XmlPullParser.END_TAG
                    -> if (parser.name == "aliyunfsuploadtoken") {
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
