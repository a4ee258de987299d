/*
 * Looks up a property's value by name inside a presence's properties element under a given
 * namespace, through both XmlUtil and XmlUtils.
 */
package im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlUtilsTest {

    private static final String NS = "http://www.jivesoftware.com/xmlns/xmpp/properties";

    @Test
    public void presencePropertyIsFoundByName() {
        String xml = "<presence from='a@b'><properties xmlns='" + NS + "'>"
                + "<property><name>presence.prop.acc.status</name><value type='string'>QUJD</value></property>"
                + "<property><name>presence.prop.acc.nodeswitching</name><value type='string'>REVG</value></property>"
                + "</properties></presence>";
        // The value comes back exactly as written in the element, without decoding.
        assertEquals("REVG", XmlUtil.parseRoleXml(xml, NS, "presence.prop.acc.nodeswitching"));
        assertEquals("QUJD", XmlUtils.parseRoleXml(xml, NS, "presence.prop.acc.status"));
        // A name that has no property gives null, and so does the right name under another
        // namespace.
        assertNull(XmlUtils.parseRoleXml(xml, NS, "presence.prop.box.info"));
        assertNull(XmlUtils.parseRoleXml(xml, "urn:other", "presence.prop.acc.status"));
    }
}
