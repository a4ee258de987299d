// Stand-in for the app's server: a small XML element tree, read from a pull parser and written back.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/** One XML element: name, namespace, attributes, text and children. */
public final class Xml {
    public final String name;
    public String ns;
    public final Map<String, String> attrs = new LinkedHashMap<>();
    public final List<Xml> children = new ArrayList<>();
    public String text = "";

    public Xml(String name, String ns) {
        this.name = name;
        this.ns = ns;
    }

    /** Reads the element the parser stands on (START_TAG) up to its END_TAG. */
    public static Xml read(XmlPullParser p) throws Exception {
        Xml e = new Xml(p.getName(), p.getNamespace());
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String prefix = p.getAttributePrefix(i);
            e.attrs.put(prefix == null || prefix.isEmpty() ? p.getAttributeName(i) : prefix + ":" + p.getAttributeName(i), p.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        while (true) {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) {
                e.children.add(read(p));
            } else if (ev == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                e.text = text.toString();
                return e;
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new java.io.EOFException("stream ended inside <" + e.name + ">");
            }
        }
    }

    public String attr(String key) {
        return attrs.get(key);
    }

    public Xml attr(String key, String value) {
        if (value != null) attrs.put(key, value);
        return this;
    }

    public Xml child(String childName) {
        for (Xml c : children) if (c.name.equals(childName)) return c;
        return null;
    }

    public Xml child(String childName, String childNs) {
        for (Xml c : children) if (c.name.equals(childName) && childNs.equals(c.ns)) return c;
        return null;
    }

    public String childText(String childName) {
        Xml c = child(childName);
        return c == null ? null : c.text;
    }

    public Xml add(Xml c) {
        children.add(c);
        return this;
    }

    public Xml add(String childName, String childText) {
        Xml c = new Xml(childName, null);
        c.text = childText == null ? "" : childText;
        children.add(c);
        return this;
    }

    public Xml copy() {
        Xml c = new Xml(name, ns);
        c.attrs.putAll(attrs);
        c.text = text;
        for (Xml k : children) c.children.add(k.copy());
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, null);
        return sb.toString();
    }

    private void write(StringBuilder sb, String parentNs) {
        sb.append('<').append(name);
        if (ns != null && !ns.isEmpty() && !ns.equals(parentNs)) sb.append(" xmlns=\"").append(escape(ns)).append('"');
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            if (a.getKey().equals("xmlns")) continue;
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (children.isEmpty() && text.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>').append(escape(text));
        String myNs = ns == null || ns.isEmpty() ? parentNs : ns;
        for (Xml c : children) c.write(sb, myNs);
        sb.append("</").append(name).append('>');
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
