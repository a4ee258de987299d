/*
 * Plain JUnit checks of name and number rules: pinyin spelling and initials, a chat session id
 * that is the same from either side, ID number and mobile checks, and the limits on group syncing
 * and input length.
 */
package im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameRulesTest {

    @Test
    public void chineseNamesSortByPinyin() {
        assertEquals("zhangsan", PinYinUtil.getPingYin("张三"));
        assertEquals("zs", PinYinUtil.getPinYinHeadChar("张三"));
        // Characters that are not Chinese, here digits, pass through unchanged.
        assertEquals("li2024", PinYinUtil.getPingYin("李2024"));
    }

    @Test
    public void sessionIdIsTheSameFromBothSides() {
        assertEquals(SessionIdHelper.getSessionIdByName("bob@host", "alice"),
                SessionIdHelper.getSessionIdByName("alice", "bob"));
        // The part after @ is dropped and the two names come out in one fixed order, so both calls
        // give alice_bob.
        assertEquals("alice_bob", SessionIdHelper.getSessionIdByName("bob@host", "alice"));
    }

    @Test
    public void identityNumberNeedsItsCheckDigit() {
        assertTrue(PhoneUtils.PhoneNumberChecker.checkIDNo("11010519491231002X"));
        // Only the last check digit differs from the accepted number, so the false result comes
        // from that digit.
        assertFalse(PhoneUtils.PhoneNumberChecker.checkIDNo("110105194912310021"));
        assertTrue(PhoneUtils.isMobileNumberNew("13812345678"));
        assertFalse(PhoneUtils.isMobileNumberNew("12812345678"));
    }
    @Test
    public void groupListSyncAndInputLimit() {
        // With a third argument of 1, a gap of 42 - 41 = 1 needs no full sync, while a gap of 43 -
        // 41 = 2 does.
        assertTrue(StringUtils.dontNeedSyncAllGroup(41, 42, 1));
        assertFalse(StringUtils.dontNeedSyncAllGroup(41, 43, 1));
        // 120 characters already used leave 8 of 128 for the new text, so only its first 8
        // characters are kept; with no room left the result is empty.
        assertEquals("0123456789".substring(0, 8), StringUtils.getInputContent("x".repeat(120), "0123456789", 128));
        assertEquals("", StringUtils.getInputContent("x".repeat(128), "a", 128));
    }
}
