/*
 * Checks the app's message search against group messages saved directly to the store. The first
 * test saves two texts in team and types their shared phrase into the global search screen. It
 * finds team's summary row, taps it, and opens the activity that tap started; that activity's list
 * holds a title row and both hits. The second test saves a text and a tip with the same phrase and
 * queries SearchManager directly, expecting only the text.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.MSearchResultModel;
import ak.im.module.SearchResultModel;
import ak.im.ui.activity.SearchActivity;
import app.ids.ViewIds;

/** Two messages of team hold the word: the search's row of team opens team's list, titled with its name, of both. */
@RunWith(RobolectricTestRunner.class)
public class MessageSearchTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aChatsTwoHitsListUnderItsName() throws Exception {
        signIn("alice", "alice123");
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        Group team = GroupManager.getInstance().getGroupBySimpleName("team");
        // The unique ids are kept so that the saved messages can be deleted by id at the end.
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            ChatMessage m = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder(
                    "bake sale " + i).setWith(team.getName()).setChatType("group"));
            MessageManager.getInstance().saveIMMessage(m);
            ids[i] = m.getUniqueId();
        }
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("search_type", "global_search")).setup().get();
        ((EditText) search.findViewById(ViewIds.global_search_input)).setText("bake sale");
        ListView results = search.findViewById(ViewIds.search_result_list);
        // A one-element array lets the polled lambda record the matching position, since a
        // captured local must be effectively final.
        int[] at = {-1};
        await("team's row of two hits", () -> {
            for (int i = 0; i < results.getAdapter().getCount(); i++) {
                SearchResultModel m = (SearchResultModel) results.getAdapter().getItem(i);
                // Only a row of type 5 whose message count is 2 qualifies. The loop keeps the last
                // such index, and -1 means none has been found yet.
                if (m.getType() == 5 && ((MSearchResultModel) m).getmMsgCount() == 2) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The adapter builds the row view itself, so the click runs the listener the list would
        // attach to a shown row.
        results.getAdapter().getView(at[0], null, results).findViewById(ViewIds.view).performClick();
        // Robolectric records a started intent rather than launching it, so that intent is used to
        // build the second SearchActivity.
        SearchActivity hits = Robolectric.buildActivity(SearchActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        ListView list = hits.findViewById(ViewIds.search_result_list);
        // A count of three is the title row plus the two hits.
        await("the title and both hits", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(team.getNickName() + RuntimeEnvironment.getApplication().getString(R.string.x_msg),
                ((SearchResultModel) list.getAdapter().getItem(0)).getDisplayName());
        for (String id : ids) MessageManager.getInstance().delMessageByUniqueId(id);
    }

    /** A group's tip holding the word (as "You created the group ...") is no hit: a search row shows a text's hit only. */
    @Test
    public void aTipIsNoHit() throws Exception {
        signIn("alice", "alice123");
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        Group team = GroupManager.getInstance().getGroupBySimpleName("team");
        ChatMessage text = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder(
                "plum jam").setWith(team.getName()).setChatType("group"));
        MessageManager.getInstance().saveIMMessage(text);
        ChatMessage tip = MessageManager.getInstance().generateOneTipsMessage("alice@standin.local", team.getName(), "group",
                "recv_message", System.currentTimeMillis(), "You created the group plum jam", false);
        java.util.List<SearchResultModel> hits = SearchManager.getInstance()
                .searchDataBySearchType("plum jam", 1, "group_msg_search", null).blockingFirst();
        // Deleting before the asserts means a failed assertion still leaves neither message
        // behind.
        for (String id : new String[]{text.getUniqueId(), tip.getUniqueId()}) MessageManager.getInstance().delMessageByUniqueId(id);
        assertEquals(1, hits.size());
        assertEquals(text.getUniqueId(), ((MSearchResultModel) hits.get(0)).getUniqueId());
    }
}
