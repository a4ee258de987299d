package im.utils;

import java.util.Comparator;

import ak.im.module.OrgNode;
import ak.im.module.User;

/**
 * Members of the organisation tree: by their sort number (mode 1, the department list), or by
 * their sort letter and then their name's pinyin (mode 0, the letter list).
 */
public class OrgComparator implements Comparator<OrgNode> {

    private final int mode;

    public OrgComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(OrgNode a, OrgNode b) {
        User ua = a.getmUser();
        User ub = b.getmUser();
        if (mode == 1) {
            return Float.compare(ua.getmSortNumber(), ub.getmSortNumber());
        }
        int byLetter = StringUtils.doEmpty(ua.getSortLetters()).compareTo(StringUtils.doEmpty(ub.getSortLetters()));
        if (byLetter != 0) {
            return byLetter;
        }
        return StringUtils.doEmpty(ua.getNamepy()).compareTo(StringUtils.doEmpty(ub.getNamepy()));
    }
}
