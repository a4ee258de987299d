/*
 * Opens the user's database at one version, writes a contact, a group that is then renamed, and a
 * chat message, closes it and reopens at the next version. Everything is then read back through
 * the helper's query, existence and delete methods. The two row mappers turn a cursor row into the
 * module objects the assertions compare. tearDown destroys the helper so each test opens its own.
 */
package ak.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import ak.im.module.ChatMessage;
import ak.im.module.User;

/**
 * The user database keeps a contact, a group and a chat message across a reopen, with the
 * managers' own columns and statements; an older file is upgraded in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbHelperTest {

    @After
    public void tearDown() {
        // Runs even when an assertion fails, so the singleton never carries an open database into
        // the next test.
        DbHelper.destroy();
    }

    @Test
    public void userGroupAndMessageSurviveReopenAndUpgrade() {
        Application context = RuntimeEnvironment.getApplication();
        // Version 98 here and 99 at the reopen make the second open an upgrade from 98.
        DbHelper.initDBHelper(context, null, "alice", 98);
        DbHelper db = DbHelper.getDataBaseHelper();

        ContentValues contact = new ContentValues();
        contact.put("contact_name", "bob");
        contact.put("contact_nickname", "Bob");
        contact.put("alias", "Bobby");
        contact.put("ver_code", 7L);
        contact.put("stick", 0L);
        // The test takes a result above 0 as the row having been written.
        assertTrue(db.insert("contacts", contact) > 0);

        ContentValues group = new ContentValues();
        group.put("group_name", "team@conference.example");
        group.put("group_simplename", "team");
        group.put("group_nickname", "Team");
        db.insert("groups", group);
        ContentValues rename = new ContentValues();
        rename.put("group_nickname", "Team A");
        // Exactly one row must match the name, so the rename hits only the group inserted above.
        assertEquals(1, db.update("groups", rename, "group_name=?", new String[]{"team@conference.example"}));

        ContentValues message = new ContentValues();
        message.put("unique_id", "m1");
        message.put("with", "bob@example");
        message.put("chatType", "single");
        message.put("type", "text");
        message.put("content", "hello");
        message.put("timestamp", 1000L);
        message.put("seq_no", 3L);
        // This insert takes a list of rows, unlike the single-row calls above.
        db.insert("im_msg_his", Arrays.asList(message));

        // Reopened with a newer version, as after an app update: the rows stay.
        DbHelper.destroy();
        DbHelper.initDBHelper(context, null, "alice", 99);
        db = DbHelper.getDataBaseHelper();
        // The helper reports the version the file had before this open.
        assertEquals(98, db.getOlderVersion());

        // The contacts table holds only bob, so the mapped row is his.
        User bob = db.queryForObject(DbHelperTest::toUser, "SELECT * FROM contacts", null);
        assertEquals("bob", bob.getName());
        assertEquals("Bobby", bob.getDisplayName());
        assertEquals(7L, bob.getVersionCode());

        assertTrue(db.isExistsByField("groups", "group_simplename", "team"));
        String nick = db.queryForObject((c, i) -> c.getString(c.getColumnIndex("group_nickname")),
                "select * from groups where group_name=?", new String[]{"team@conference.example"});
        assertEquals("Team A", nick);

        List<ChatMessage> messages = db.queryForList(DbHelperTest::toMessage,
                "SELECT * FROM im_msg_his WHERE with=? ORDER BY timestamp", new String[]{"bob@example"});
        assertEquals(1, messages.size());
        assertEquals("hello", messages.get(0).getContent());
        // seq_no comes back boxed through getmSeqNO, hence the Long comparison.
        assertEquals(Long.valueOf(3L), messages.get(0).getmSeqNO());

        // Only m1 exists, so deleting m1 and m2 counts 1; the absent id is no error.
        assertEquals(1, db.deleteByField("im_msg_his", "unique_id", Arrays.asList("m1", "m2")));
        assertFalse(db.isExistsBySQL("select _id from im_msg_his where unique_id=?", new String[]{"m1"}));
        // With the table now empty, queryForObject is expected to give null rather than throw.
        assertNull(db.queryForObject(DbHelperTest::toMessage, "SELECT * FROM im_msg_his", null));
    }

    private static User toUser(Cursor c, int row) {
        User u = new User(c.getString(c.getColumnIndex("contact_name")));
        u.loadNicknameAndNamePY(c.getString(c.getColumnIndex("contact_nickname")), null, null, null, null,
                c.getString(c.getColumnIndex("alias")));
        u.setVersionCode(c.getLong(c.getColumnIndex("ver_code")));
        return u;
    }

    private static ChatMessage toMessage(Cursor c, int row) {
        ChatMessage m = new ChatMessage();
        m.setUniqueId(c.getString(c.getColumnIndex("unique_id")));
        m.setContent(c.getString(c.getColumnIndex("content")));
        m.setmSeqNO(c.getLong(c.getColumnIndex("seq_no")));
        return m;
    }
}
