/*
 * Splits a challenge into directives. parse walks the text once and appends one DigestDirective
 * per name=value pair to a list, and getDirectives iterates that list. parse must run before
 * getDirectives, and a second parse call appends the same pairs again.
 */
package app.xmpp.iq;

import ak.smack.SaslException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a DIGEST-MD5 challenge (RFC 2831: name=value or name="quoted value", comma separated)
 * into DigestDirectives.
 */
class DigestTokenizer {
    private final String text;
    private final List<DigestDirective> directives = new ArrayList<>();

    DigestTokenizer(byte[] bytes) {
        this.text = new String(bytes, StandardCharsets.UTF_8);
    }

    void parse() throws SaslException {
        int i = 0;
        int n = text.length();
        while (i < n) {
            while (i < n && (text.charAt(i) == ',' || Character.isWhitespace(text.charAt(i)))) i++;
            if (i >= n) break;
            int eq = text.indexOf('=', i);
            // Leftover text with no '=' after it, such as a trailing "abc", throws.
            if (eq < 0) throw new SaslException("Directive without a value: " + text.substring(i));
            String name = text.substring(i, eq).trim();
            i = eq + 1;
            StringBuilder value = new StringBuilder();
            // Inside quotes, a backslash takes the next character literally, so a\"b gives a"b.
            // Reaching the end without a closing quote throws.
            if (i < n && text.charAt(i) == '"') {
                i++;
                boolean closed = false;
                while (i < n) {
                    char c = text.charAt(i++);
                    if (c == '\\' && i < n) {
                        value.append(text.charAt(i++));
                    } else if (c == '"') {
                        closed = true;
                        break;
                    } else {
                        value.append(c);
                    }
                }
                if (!closed) throw new SaslException("Unterminated quoted value for " + name);
            } else {
                while (i < n && text.charAt(i) != ',') value.append(text.charAt(i++));
            }
            if (name.isEmpty()) throw new SaslException("Directive without a name");
            // The value is trimmed, so spaces at the ends of a quoted value are dropped as well.
            directives.add(new DigestDirective(name, value.toString().trim()));
        }
    }

    Iterator<DigestDirective> getDirectives() {
        return directives.iterator();
    }
}
