/*
 * Builds an outgoing add-friend request as an IQ set stanza and reads the server's reply into an
 * OpBaseResult. The four-argument constructor fills in the request fields and the addressing.
 * getIQChildElementBuilder packs either a phone number or a username into an AddFriendRequest,
 * encodes its bytes with Base64Codec and writes them as the req element. For replies,
 * AddFriendIQProvider creates an empty instance and passes text events to parseResults, which
 * keeps the decoded result for isSuccess.
 */
package app.xmpp.iq

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import im.utils.Log
import im.utils.StringUtils
import codec.Base64Codec
import com.asim.protobuf.Akeychat.AddFriendRequest
import com.asim.protobuf.Akeychat.AddFriendResponse
import com.asim.protobuf.Akeychat.OpBaseResult
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class AddFriendIQ : IQ {

    private val logTag = "AddFriendExtension"
    /**
     * Set to true only by the four-argument constructor; it decides which branch
     * getIQChildElementBuilder writes.
     */
    private var isRequest: Boolean = false
    /**
     * Read only in the request branch, so an instance built by the provider never touches this
     * unset lateinit.
     */
    private lateinit var mAddType: String
    private var phone: String? = null
    private var username: String? = null
    private var result: OpBaseResult? = null

    constructor(
        ft: IQFromTo,
        phone: String?,
        un: String?,
        addType: String
    ) : super(ELEMENT, NAMESPACE) {
        isRequest = true
        this.phone = phone
        // "name#serverId" form: the target lives on another server
        if (StringUtils.isContainsSplicer(un)) {
            Log.i(logTag, "# username is $un")
            // Only the first two parts are used. For example, "alice#s1" sends "alice" and looks
            // up server "s1". If no server matches, the username becomes empty and to is left
            // unset.
            val username = un!!.split("#")
            this.username = username[0]
            val serverById = AppConfigManager.getInstance().getServerById(username[1])
            if (null != serverById) {
                to = UserManager.getDomainJid(serverById.domain)
            } else {
                this.username = ""
                Log.i(logTag, "serverById is null")
            }
        } else {
            to = ft.to
            this.username = un
        }

        this.mAddType = addType


        type = IQ.Type.set
        from = ft.from
    }

    constructor() : super(ELEMENT, NAMESPACE)

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder):
            IQChildElementXmlStringBuilder {
        // Closes the opening tag that the Smack builder has already begun with the element name
        // and namespace.
        xml.append(">")
        if (isRequest) {
            val builder = AddFriendRequest.newBuilder()
            // Any addType other than "phone" sends the username. Protobuf setters reject null, so
            // phone must be non-null for the phone type.
            if ("phone" == mAddType) {
                builder.phonenumber = phone
            } else {
                builder.username = username
            }

            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()))
        } else {
            xml.optElement("result", result)
        }
        return xml
    }

    var mResult: OpBaseResult?
        get() = result
        set(value) {
            result = value
        }

    val isSuccess: Boolean
        get() {
            if (result != null)
                if (result!!.returnCode == 0) {
                    return true
                }
            return false
        }

    companion object {
        val NAMESPACE = "http://akey.im/protocol/xmpp/iq/addfriend"
        val ELEMENT = "addfriend"
    }

    protected fun parseResults(parser: XmlPullParser) {
        try {
            // On any failure the exception is only printed and result keeps its previous value, so
            // isSuccess stays false if nothing was parsed.
            result = AddFriendResponse.parseFrom(Base64Codec.decode(parser.text)).result
            Log.i(
                logTag, "we get add friend request result:" + result.toString() + ",des:" +
                        result!!.description
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    class AddFriendIQProvider : IQProvider<IQ?>() {

        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            val iq = AddFriendIQ()
            while (!done) {
                val eventType = parser.next()
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser)
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.name == ELEMENT) {
                        done = true
                    }
                }
            }
            return iq
        }
    }

}
