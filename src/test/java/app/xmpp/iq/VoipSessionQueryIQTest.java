/*
 * Builds a protobuf reply and sends its bytes, Base64-encoded, inside the IQ's result element
 * through Smack's stanza parser. It then serializes the parsed IQ and parses that again, requiring
 * the same response and stanza id both times.
 */
package app.xmpp.iq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A server reply to the VoIP session query goes through the IQ's provider, and what the parsed IQ
 * writes back parses to the same protobuf response.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VoipSessionQueryIQTest {

    @Test
    public void replyRoundTripsThroughProvider() throws Exception {
        // The provider is registered in Smack's static ProviderManager under the element name and
        // namespace the reply uses; without it the parser would not produce a VoipSessionQueryIQ.
        ProviderManager.addIQProvider("voipsessionquery", "http://akey.im/protocol/xmpp/iq/voipsessionquery",
                new VoipSessionQueryIQ.VoipSessionQueryProvider());
        // Protobuf messages compare by field values, so the equality checks below hold for any
        // message with the same code and description.
        Akeychat.VoipSessionQueryResponse sent = Akeychat.VoipSessionQueryResponse.newBuilder()
                .setResult(Akeychat.OpBaseResult.newBuilder().setReturnCode(20113).setDescription("no such session"))
                .build();
        String reply = "<iq xmlns='jabber:client' type='result' id='q1' from='example.test' to='u@example.test/r'>"
                + "<voipsessionquery xmlns='http://akey.im/protocol/xmpp/iq/voipsessionquery'><result>"
                + BytesCodec.encodeBytes(sent.toByteArray()) + "</result></voipsessionquery></iq>";

        Stanza first = PacketParserUtils.parseStanza(reply);
        assertTrue(first instanceof VoipSessionQueryIQ);
        assertEquals(sent, ((VoipSessionQueryIQ) first).getmResponse());

        // The second parse reads what the parsed IQ writes out, so it shows the encoded payload
        // and the id survive serialization.
        Stanza second = PacketParserUtils.parseStanza(first.toXML(null).toString());
        assertTrue(second instanceof VoipSessionQueryIQ);
        assertEquals(sent, ((VoipSessionQueryIQ) second).getmResponse());
        assertEquals("q1", second.getStanzaId());
    }
}
