/*
 * Builds and reads the set IQ that adds an image to the user's favourites by its source key. A
 * request instance encodes a FavouriteImageAddRequest holding the key as Base64 inside a req
 * child. It is sent from the user's JID to the server domain. The nested provider decodes the
 * reply text into mResponse. The child element is named favouriteimages, and the namespace ends in
 * #add.
 */
package app.xmpp.iq

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import im.utils.Log
import codec.Base64Codec
import com.asim.protobuf.Akeychat
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class FavouriteImageAddIQ : IQ {
    var mResponse: Akeychat.FavouriteImageAddResponse? = null
    private var resultText: String? = null
    private var isRequest = false
    /**
     * Set only by the request constructor and copied into the protobuf sourcekey field.
     */
    private var sourceKey: String? = null

    constructor() : super("favouriteimages", "http://akey.im/protocol/xmpp/iq/favouriteimages#add") {
        isRequest = false
    }

    constructor(key: String) : super("favouriteimages", "http://akey.im/protocol/xmpp/iq/favouriteimages#add") {
        // The request uses type set and is sent from the signed-in user's JID to the configured
        // server domain.
        type = IQ.Type.set
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        isRequest = true
        sourceKey = key
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            // The raw text is kept before decoding so it survives a decode failure; mResponse then
            // stays null.
            resultText = parser.text
            mResponse = Akeychat.FavouriteImageAddResponse.parseFrom(Base64Codec.decode(resultText))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("AddEmoticonIQ", "encounter excp in parse results" + e.message)
        }
    }

    override fun getIQChildElementBuilder(builder: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        // Closes the opening favouriteimages tag before the nested element is written.
        builder.append(">")
        if (isRequest) {
            val req = Akeychat.FavouriteImageAddRequest.newBuilder()
            req.setSourcekey(sourceKey)
            builder.optElement("req", Base64Codec.encodeBytes(req.build().toByteArray()) as CharSequence)
        } else {
            // Writes back the reply text only when parseResults stored one.
            if (resultText != null) {
                builder.optElement("result", resultText)
            }
        }
        return builder
    }

    companion object

    class FavouriteImageAddIQProvider : IQProvider<IQ>() {
        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = FavouriteImageAddIQ()
            var done = false
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.START_TAG
                    -> {
                    }

                    XmlPullParser.END_TAG
                    -> if (parser.name == "favouriteimages") {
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
