package app.xmpp.iq;

/**
 * Reads the text of an IQ error (the server puts a JSON object with return_code and description
 * there) out of the error IQ's child element XML.
 */
public class ErrorTextParser {

    /** The unescaped content of the first text element, or null when there is none. */
    public static String parseErrorText(String errorXml) {
        if (errorXml == null) {
            return null;
        }
        int open = errorXml.indexOf("<text");
        if (open < 0) {
            return null;
        }
        int start = errorXml.indexOf('>', open);
        if (start < 0 || errorXml.charAt(start - 1) == '/') {
            return null;
        }
        int end = errorXml.indexOf("</text>", start);
        if (end < 0) {
            return null;
        }
        return errorXml.substring(start + 1, end)
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
