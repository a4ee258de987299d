/*
 * Finds one named property's value in an XML string with Android's pull parser, namespaces on, in
 * a single forward pass. The parser is inside a matching properties element while depthInside
 * holds that element's depth. It keeps the text of the last name element and returns the first
 * value whose preceding name matches. For example, with name "k", the input
 * &lt;properties&gt;&lt;property&gt;&lt;name&gt;k&lt;/name&gt;&lt;value&gt;v&lt;/value&gt;&lt;/property&gt;&lt;/properties&gt;
 * gives "v".
 */
package im.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/** Reads one property of a stanza's properties extension. */
public class XmlUtils {

    /**
     * The value of the property {@code name} inside the element in namespace {@code xmlns}
     * (&lt;properties xmlns=...&gt;&lt;property&gt;&lt;name/&gt;&lt;value/&gt;&lt;/property&gt;), or null.
     */
    public static String parseRoleXml(String xml, String xmlns, String name) {
        // A null xmlns is not rejected here, because at the properties check it means any
        // namespace is accepted.
        if (xml == null || name == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            // -1 means the parser is outside any matching properties element.
            int depthInside = -1;
            String currentName = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    if (depthInside < 0 && (xmlns == null || xmlns.equals(parser.getNamespace()))
                            && "properties".equals(parser.getName())) {
                        depthInside = parser.getDepth();
                    } else if (depthInside >= 0 && "name".equals(parser.getName())) {
                        // nextText moves the parser to the closing tag of name, so the loop's
                        // next() resumes after it. A name element with child elements throws and
                        // ends in null.
                        currentName = parser.nextText();
                    } else if (depthInside >= 0 && "value".equals(parser.getName())) {
                        String value = parser.nextText();
                        // A value counts only when a name came before it in the same property. A
                        // value placed before its name does not match.
                        if (name.equals(currentName)) {
                            return value;
                        }
                    }
                } else if (ev == XmlPullParser.END_TAG && depthInside >= 0) {
                    if ("property".equals(parser.getName())) {
                        // Clearing here keeps a later property that has no name from pairing with
                        // this one's name.
                        currentName = null;
                    } else if (parser.getDepth() == depthInside) {
                        // At an END_TAG the depth equals that of its start tag, so this closes the
                        // properties element. A later properties element can be entered again.
                        depthInside = -1;
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure, including malformed XML, is logged and the method returns null.
            Log.w("XmlUtils", "parse " + name + " failed: " + e.getMessage());
        }
        return null;
    }
}
