/*
 * Asks the server, in a "miyundirectorycreate" set IQ, to create a directory with a given name,
 * and decodes the MiyunDirectoryCreateResponse it returns. The public constructor marks the
 * instance as a request and targets the configured XMPP domain. getIQChildElementBuilder then puts
 * a Base64-encoded MiyunDirectoryCreateRequest carrying the name into <req>. The provider fills a
 * blank instance from each text node through parseResults; if serialized, that instance echoes the
 * raw text under <result>.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import codec.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MiyunDirectoryCreateIQ extends IQ {
    private final String tag = MiyunDirectoryCreateIQ.class.getSimpleName();

    public Akeychat.MiyunDirectoryCreateResponse getResponse() {
        return response;
    }

    private Akeychat.MiyunDirectoryCreateResponse response;
    private boolean isRequest;


    private String name;
    private long sequence;
    private String resultText;


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.MiyunDirectoryCreateRequest.Builder builder = Akeychat.MiyunDirectoryCreateRequest.newBuilder();
            // Protobuf setters reject null, so a request instance must be built with a non-null
            // name before it is serialized.
            builder.setName(name);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            this.resultText = text;
            // Failures are printed and swallowed. getResponse then returns null, while resultText
            // keeps the undecoded text.
            response = Akeychat.MiyunDirectoryCreateResponse.parseFrom(Base64Codec.decode(text));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * we create a miyun directory with the given name
     *
     * @param name
     * @param sequence
     */
    public MiyunDirectoryCreateIQ(String name, long sequence) {
        super("miyundirectorycreate", "http://akey.im/protocol/xmpp/iq/miyundirectorycreate");
        isRequest = true;
        this.name = name;
        this.sequence = sequence;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public MiyunDirectoryCreateIQ() {
        super("miyundirectorycreate", "http://akey.im/protocol/xmpp/iq/miyundirectorycreate");
    }


    public static class MiyunDirectoryCreateIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MiyunDirectoryCreateIQ iq = new MiyunDirectoryCreateIQ();
            boolean done = false;
            while (!done) {
                // Each text node decodes the response again, so the last one inside the element
                // wins. The loop ends only at the closing miyundirectorycreate tag.
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("miyundirectorycreate"))
                        done = true;
                }
            }
            return iq;
        }
    }

}
