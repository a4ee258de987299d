/*
 * Orders contact-like objects for sorted lists, choosing the rule by the runtime type of the
 * arguments. Users go by sort number and then pinyin name, and group users by pinyin name.
 * Organizations go by priority, org nodes by their user or else by priority, and conference
 * members by their users. Both arguments must be of the same kind, since each rule casts both
 * without checking.
 */
package im.utils;

import ak.im.module.GroupUser;
import ak.im.module.OrgNode;
import ak.im.module.OrganizationBean;
import ak.im.module.User;

import java.util.Comparator;

import org.pjsip.pjsua2.app.SipConferenceMemberState;

public class PinyinComparator implements Comparator<Object> {
    /**
     * When true, compareUser treats every sort number as 0, so users are ordered only by the "#"
     * rule and the pinyin name.
     */
    boolean ignoreSortNumber = false;
    private String name = "PinyinComparator";

    public PinyinComparator() {

    }

    public PinyinComparator(boolean ignore) {
        ignoreSortNumber = ignore;
    }

    @Override
    public int compare(Object user1, Object user2) {
        // User and GroupUser are detected from the second argument, the other types from the
        // first; an object of none of these types makes compare return -1.
        if (user2 instanceof User) {
            return compareUser(user1, user2);
        }
        if (user2 instanceof GroupUser) {
            return comparePinyin(user1, user2);
        }
        if (user1 instanceof OrganizationBean) {
            return compareByPriority(user1, user2);
        }
        if (user1 instanceof OrgNode) {
            return compareOrgNode(user1, user2);
        }
        if (user1 instanceof SipConferenceMemberState) {
            return compareUser(((SipConferenceMemberState) user1).getUser(), ((SipConferenceMemberState) user2).getUser());
        }
        return -1;
    }

    private int comparePinyin(Object user1, Object user2) {
        int result = 0;
        GroupUser sipUser01 = (GroupUser) user1;
        GroupUser sipUser02 = (GroupUser) user2;

        String s1 = sipUser01.getSortLetters();
        String s2 = sipUser02.getSortLetters();
        // Entries whose sort letter is "#" go after all others, so "#" against "A" returns 1.
        // Otherwise the pinyin names are compared case-insensitively and the result is reduced to
        // -1, 0 or 1.
        if (s1.equals("#") && !s2.equals("#")) {
            return 1;
        } else if (!s1.equals("#") && s2.equals("#")) {
            return -1;
        } else {
            result = sipUser01.getNamepy().compareToIgnoreCase(sipUser02.getNamepy());
            if (result > 0) {
                return 1;
            } else if (result < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * 对基于首字的联系人进行根据排序号进行排序
     */
    private int compareUser(Object user1, Object user2) {
        int result = 0;
        User sipUser01 = (User) user1;
        User sipUser02 = (User) user2;

        float sortN1 = sipUser01.getmSortNumber();
        float sortN2 = sipUser02.getmSortNumber();

        if (ignoreSortNumber) {
            sortN1 = 0;
            sortN2 = 0;
        }

        String s1 = sipUser01.getSortLetters();
        String s2 = sipUser02.getSortLetters();
        // A user with a non-zero sort number comes before one with 0: sortN1 = 2, sortN2 = 0
        // returns -1. When both are 0, the same "#" and pinyin rules as comparePinyin apply. When
        // both are non-zero they are compared ascending, so 3 against 1 returns 1, and equal
        // numbers return 0 without looking at names.
        if (sortN1 == 0 || sortN2 == 0) {
            if (sortN1 != 0 && sortN2 == 0)
                return -1;
            else if (sortN1 == 0 && sortN2 != 0)
                return 1;
            else {
                if (s1.equals("#") && !s2.equals("#")) {
                    return 1;
                } else if (!s1.equals("#") && s2.equals("#")) {
                    return -1;
                } else {
                    result = sipUser01.getNamepy().compareToIgnoreCase(sipUser02.getNamepy());
                    if (result > 0) {
                        return 1;
                    } else if (result < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        } else {
            if (sortN1 > sortN2)
                return 1;
            else if (sortN1 < sortN2)
                return -1;
            else
                return 0;
        }
    }

    private int compareByPriority(Object obj1, Object obj2) {
        OrganizationBean sipOrg01 = (OrganizationBean) obj1;
        OrganizationBean sipOrg02 = (OrganizationBean) obj2;

        // Lower priority values sort first; equal priorities return 0.
        long priorityValue01 = sipOrg01.getmPriority();
        long priorityValue02 = sipOrg02.getmPriority();

        if (priorityValue01 > priorityValue02)
            return 1;
        else if (priorityValue01 < priorityValue02)
            return -1;
        else
            return 0;
    }

    private int compareOrgNode(Object obj1, Object obj2) {
        OrgNode orgNode1 = (OrgNode) obj1;
        OrgNode orgNode2 = (OrgNode) obj2;
        User user1 = orgNode1.getmUser();
        User user2 = orgNode2.getmUser();
        // Nodes that both carry a user are ordered as users. If either lacks one, both are ordered
        // by their node priority, ascending.
        if (user1 != null && user2 != null) {
            return compareUser(user1, user2);
        } else {
            long priorityValue01 = orgNode1.getmPriority();
            long priorityValue02 = orgNode2.getmPriority();
            if (priorityValue01 > priorityValue02)
                return 1;
            else if (priorityValue01 < priorityValue02)
                return -1;
            else
                return 0;
        }
    }
}
