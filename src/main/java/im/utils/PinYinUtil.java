/*
 * Turns Chinese text into pinyin, for sorting and search. Both public methods run each character
 * through pinyinOf, which shares one output format (lower case, no tone marks, ü written as v).
 * Characters with no pinyin pass through unchanged, and a null text gives "".
 */
package im.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** Chinese names in pinyin, for sorting and search. */
public class PinYinUtil {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Only the CJK unified ideograph range 0x4E00–0x9FA5 is looked up; anything outside it returns
     * null at once. A character with several readings takes the first one pinyin4j lists.
     */
    private static String pinyinOf(char c) {
        if (c < 0x4e00 || c > 0x9fa5) {
            return null;
        }
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return all == null || all.length == 0 ? null : all[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    /** Each Chinese character as its pinyin (lower case, no tone); other characters as they are. */
    public static String getPingYin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String py = pinyinOf(c);
            sb.append(py != null ? py : String.valueOf(c));
        }
        return sb.toString();
    }

    /** The first letter of each Chinese character's pinyin; other characters as they are. */
    public static String getPinYinHeadChar(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String py = pinyinOf(c);
            // Keeps only the first letter of each reading, so "张三" becomes "zs", while "A1" stays
            // "A1".
            sb.append(py != null ? py.charAt(0) : c);
        }
        return sb.toString();
    }
}
