/*
 * Requests batch deletion of favourite images by ID and decodes the server's protobuf answer. The
 * list constructor makes a set request from the current user's JID to the server domain. It copies
 * the IDs into the packet's own list, so later changes to the caller's list do not alter the
 * packet. Outgoing, the IDs are added one by one to a protobuf request and written as a Base64
 * "req" child. Incoming, the provider hands each text event to parseResults, and the decoded reply
 * is exposed through mResponse.
 */
package app.xmpp.iq

import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import im.utils.Log
import codec.Base64Codec
import com.asim.protobuf.Akeychat.FavouriteImageBatchDeleteRequest
import com.asim.protobuf.Akeychat.FavouriteImageBatchDeleteResponse
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class DeleteFavouriteImagesIQ : IQ {

    private var rawResult: String? = null
    private var response: FavouriteImageBatchDeleteResponse? = null

    /**
     * Stays empty on instances built by the provider, since only the request constructor fills it.
     */
    private var favouriteImageIds = ArrayList<String>()


    /**
     * True only when built by the list constructor. It selects the req branch over the result
     * branch when serializing.
     */
    private var request = false


    constructor() : super(elementName, namespace) {
        request = false
    }

    constructor(key: ArrayList<String>) : super(elementName, namespace) {
        setType(Type.set)
        setTo(AppConfigManager.getInstance().server.xmppDomain)
        setFrom(UserManager.getInstance().userMe.jid)
        request = true
        favouriteImageIds.clear()
        favouriteImageIds.addAll(key)
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            // Assigned before decoding, so the received text is kept even if parseFrom throws.
            this.rawResult = parser.text
            this.response = FavouriteImageBatchDeleteResponse.parseFrom(Base64Codec.decode(rawResult))
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.w(TAG, "encounter excp in parse results" + ex.message)
        }
    }

    override  fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (request) {
            val reqBuilder = FavouriteImageBatchDeleteRequest.newBuilder()
            // Request order follows the stored list, e.g. ids [a, b, a] are sent as three entries.
            for (id in favouriteImageIds) {
                reqBuilder.addFavouriteImageIds(id)
            }
            xml.optElement("req", Base64Codec.encodeBytes(reqBuilder.build().toByteArray()))
        } else {
            if (rawResult != null)
                xml.optElement("result", rawResult)
        }
        return xml
    }

    /**
     * Setting this replaces only the decoded reply. rawResult is untouched, so serializing still
     * writes the originally received text.
     */
    var mResponse: FavouriteImageBatchDeleteResponse?
        get() = response
        set(value) {
            response = value
        }

    class DeleteFavouriteImagesProvider : IQProvider<IQ>() {

        override fun parse(parser: XmlPullParser, initialDepth: Int): IQ {
            val iq = DeleteFavouriteImagesIQ()
            // Only the closing tag of this element ends the loop. Text inside any nested tag is
            // also passed to parseResults.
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
        private const val TAG = "DeleteEmoticonIQ"

        private const val elementName = "favouriteimages"
        /**
         * The "#delete" suffix keeps this namespace apart from others built on the same element
         * name.
         */
        private const val namespace = "http://akey.im/protocol/xmpp/iq/$elementName" + "#delete"
    }
}
