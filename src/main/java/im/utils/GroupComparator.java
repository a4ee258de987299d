/*
 * Orders groups by the lowercased pinyin of their nicknames, as plain string comparison.
 */
package im.utils;

import java.util.Comparator;

import ak.im.module.Group;

/** Groups in the order of their names' pinyin. */
public class GroupComparator implements Comparator<Group> {

    @Override
    public int compare(Group a, Group b) {
        return key(a).compareTo(key(b));
    }

    private static String key(Group g) {
        // A null group gets the empty key, so it sorts before every non-empty key.
        return g == null ? "" : PinYinUtil.getPingYin(StringUtils.doEmpty(g.getNickName())).toLowerCase();
    }
}
