package im.utils;

/** XmlUtils under the name some handlers use. */
public class XmlUtil extends XmlUtils {
}
