/*
 * Parses values/ and every non-empty values-* folder into maps of name to text, then checks that
 * each translated name exists in values/ and carries the same set of format placeholders. At least
 * two folders must have been compared, so a wrong working directory or renamed folders cannot pass
 * with nothing checked.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Each translated values-xx folder (the languages LanguageManager offers) keeps values/'s names and format placeholders. */
public class TranslationsTest {
    /**
     * Relative to the working directory, which must be the module folder for the files to be
     * found.
     */
    private static final File RES = new File("src/main/res");
    /**
     * Matches a Java format specifier: optional argument index as group 1, flags, width, precision
     * and the conversion letter as group 2.
     */
    private static final Pattern FORMAT = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?([a-zA-Z%])");

    @Test
    public void translationsKeepNamesAndPlaceholders() throws Exception {
        Map<String, String> base = strings(new File(RES, "values"));
        int folders = 0;
        for (File dir : RES.listFiles()) {
            if (!dir.getName().startsWith("values-")) continue;
            Map<String, String> translated = strings(dir);
            // Folders with no strings are skipped and not counted.
            if (translated.isEmpty()) continue;
            folders++;
            for (Map.Entry<String, String> e : translated.entrySet()) {
                String where = dir.getName() + " " + e.getKey();
                assertTrue(where + " is not in values/", base.containsKey(e.getKey()));
                assertEquals(where, placeholders(base.get(e.getKey())), placeholders(e.getValue()));
            }
        }
        assertTrue("no translated folder", folders >= 2);
    }

    /** Each string's text, and each string-array item as name[i], from the folder's xml files. */
    private static Map<String, String> strings(File dir) throws Exception {
        Map<String, String> out = new HashMap<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
        for (File f : files == null ? new File[0] : files) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
            NodeList list = root.getElementsByTagName("string");
            for (int i = 0; i < list.getLength(); i++) {
                Element s = (Element) list.item(i);
                out.put(s.getAttribute("name"), s.getTextContent());
            }
            NodeList arrays = root.getElementsByTagName("string-array");
            for (int i = 0; i < arrays.getLength(); i++) {
                Element a = (Element) arrays.item(i);
                NodeList items = a.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) out.put(a.getAttribute("name") + "[" + j + "]", items.item(j).getTextContent());
            }
        }
        return out;
    }

    /** The format specifiers by argument index ("1$s", "2$d"); a plain %s takes the next index, %% and %n none. */
    private static List<String> placeholders(String text) {
        TreeSet<String> found = new TreeSet<>();
        Matcher m = FORMAT.matcher(text);
        int next = 1;
        while (m.find()) {
            // %% and %n take no argument, so they neither count nor use up an index.
            if ("%".equals(m.group(2)) || "n".equals(m.group(2))) continue;
            // Example: "%s sent %d" gives 001$s and 002$d; "%2$d of %1$s" gives the same pair, so
            // a translation may reorder its arguments.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1).replace("$", "")) : next++;
            // Padding to three digits keeps the TreeSet's text order numeric, and the set drops a
            // placeholder used twice.
            found.add(String.format("%03d$%s", index, m.group(2)));
        }
        return new ArrayList<>(found);
    }
}
