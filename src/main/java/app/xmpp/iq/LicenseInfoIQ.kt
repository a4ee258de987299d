/*
 * Fetches license information with a get IQ whose child element is licenseinfo in the
 * getlicenseinfo namespace, and decodes the reply into a LicenseInfoResponse. Unlike requests that
 * build a protobuf, the request side sends a bare req element with no serialized payload. The
 * nested provider starts from the no-argument constructor, sends every text node to parseResults
 * for Base64 and protobuf decoding, and stops at the licenseinfo end tag.
 */
package app.xmpp.iq

import com.asim.protobuf.Akeychat.LicenseInfoResponse
import im.utils.Log
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser
import codec.Base64Codec

class LicenseInfoIQ : IQ {
    /**
     * response set
     */
    var mResponse: LicenseInfoResponse? = null
    private var resultText: String? = null


    private var isRequest = false

    /**
     * Takes only addressing; the request carries no parameters.
     */
    constructor(fromTo: IQFromTo) : super("licenseinfo", "http://akey.im/protocol/xmpp/iq/getlicenseinfo") {
        type = IQ.Type.get
        to = fromTo.to
        from = fromTo.from
        isRequest = true
    }


    /**
     * Empty default constructor, used for parsed results
     */
    constructor() : super("licenseinfo", "http://akey.im/protocol/xmpp/iq/getlicenseinfo") {
        isRequest = false
    }


    /**
     * Errors from Base64 or protobuf decoding are logged and dropped, leaving mResponse null on a
     * fresh parsed instance.
     */
    private fun parseResults(parser: XmlPullParser) {
        try {
            resultText = parser.text
            mResponse = LicenseInfoResponse.parseFrom(Base64Codec.decode(resultText))

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Log.w("LicenseInfoIQ", "encounter excp in parse results" + e.message)
        }

    }

    protected override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.append(">")
        if (isRequest) {
            // No protobuf is built for this request; the req element goes out without a serialized
            // payload.
            xml.optElement("req", "")
        } else {
            if (resultText != null)
                xml.optElement("result", resultText)
        }
        return xml
    }


    class LicenseInfoIQProvider : IQProvider<IQ>() {

        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            val iq = LicenseInfoIQ()

            while (!done) {
                val tag2 = parser.next()
                when (tag2) {
                    XmlPullParser.START_TAG -> {

                    }
                    XmlPullParser.TEXT -> iq.parseResults(parser)

                    XmlPullParser.END_TAG ->
                        run {
                            // The loop matches the element name licenseinfo; the namespace's last
                            // part, getlicenseinfo, plays no part in ending it.
                            if ("licenseinfo" == parser.name) {
                                done = true
                            }
                        }
                }
            }
            return iq
        }


    }

    companion object

}
