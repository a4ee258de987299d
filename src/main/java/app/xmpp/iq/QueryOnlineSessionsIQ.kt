/*
 * Queries the server for the user's online desktop sessions and turns the reply into OnlineSession
 * objects plus a count. The constructor always addresses an IQ get from the current user's JID to
 * the configured XMPP domain, including for instances built by the provider.
 * QueryOnlineSessionsIQProvider passes text events to parseResults, which decodes a
 * DesktopSessionGetResponse. On a return code of 0, it fills mTotalCount and mOnlineSessions,
 * which callers read through the renamed JVM getters.
 */
package app.xmpp.iq

import ak.im.module.OnlineSession
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.OnlineSessionManager
import ak.im.sdk.manager.UserManager
import im.utils.Log
import codec.Base64Codec
import com.asim.protobuf.Akeychat.DesktopSessionGetResponse
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class QueryOnlineSessionsIQ : IQ {

    private var resultText: String? = null
    private var response: DesktopSessionGetResponse? = null
    @get:JvmName("getmTotalCount")
    var mTotalCount = 0L
        private set
    @get:JvmName("getmOnlineSessions")
    var mOnlineSessions: MutableList<OnlineSession>? = null
        private set
    /**
     * Controls only whether a parsed resultText is written back. Otherwise the child element is
     * empty, which is what an outgoing query sends.
     */
    private val isSend: Boolean
    private val TAG = "QueryOnlineSessionsIQ"

    constructor(isSend: Boolean) : super(ELEMENT, NAMESPACE) {
        this.isSend = isSend
        type = IQ.Type.get
        // Both addresses are read from the managers at construction, so the app config and the
        // current user must already be available.
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (isSend && null != resultText) {
            xml.optElement("result", resultText)
        }
        return xml
    }


    protected fun parseResults(parser: XmlPullParser) {
        try {
            resultText = parser.text
            response = DesktopSessionGetResponse.parseFrom(Base64Codec.decode(resultText))
            if (null != response) {
                // A non-zero return code leaves mOnlineSessions null and mTotalCount at 0.
                if (0 == response!!.result.returnCode) {
                    if (null == mOnlineSessions) {
                        mOnlineSessions = ArrayList()
                    }
                    // This is the number of entries in the reply, not the number converted. For
                    // example, if one of 3 entries fails to convert, the count is 3 but the list
                    // holds 2.
                    mTotalCount = response!!.desktopsessionsCount.toLong()
                    for (rs in response!!.desktopsessionsList) {
                        if (null != rs)
                            // Conversion errors are caught per entry, so a bad entry is skipped
                            // and the remaining ones are still added.
                            try {
                                val session = OnlineSessionManager
                                    .getInstance().generateOneSession(rs)
                                if (null != session) {
                                    mOnlineSessions!!.add(session)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w(TAG, "encounter excp in parse results" + e.message)
        }

    }

    class QueryOnlineSessionsIQProvider : IQProvider<IQ?>() {

        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            // Passing false means the parsed reply is not echoed if this instance is ever
            // serialized.
            val iq = QueryOnlineSessionsIQ(false)
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.END_TAG -> if (parser.name == ELEMENT) {
                        done = true
                    }
                    XmlPullParser.TEXT -> {
                        iq.parseResults(parser)
                    }
                }

            }
            return iq
        }

        companion object {
            internal val tag = "QueryOnlineSessionsIQ"
        }
    }

    companion object {
        private const val ELEMENT = "desktopsession"
        private const val NAMESPACE = "http://akey.im/protocol/xmpp/iq/onlinedesktopsessions"
    }
}
