/*
 * Runs a complaint through the app under Robolectric, with a StandIn server behind it. Alice signs
 * in and the submit screen opens with the complaint's extras. The screen gets its text, and the
 * picture comes back through a shadowed activity result. After Confirm, the test polls started
 * activities until the list screen's intent appears, checks the server's record, and then builds
 * that screen from the same intent to count its rows. A second test only checks the XML of a
 * complaint-key request.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.ui.activity.ComplainSubmitActivity;
import ak.im.ui.activity.NewComplaintListActivity;
import app.ids.ViewIds;
import app.xmpp.iq.ComplainKeyIq;

/**
 * A complaint about bob: a reason and the picker's picture (request 17) enable Confirm; the
 * stand-in takes it and the complaint list that opens shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplaintTest {
    /**
     * JUnit makes a fresh instance of this rule for each test, and the rule wraps that test; the
     * assertions read the state of its server field.
     */
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void complaintWithPictureIsSubmittedAndListed() throws Exception {
        StandIn.signIn("alice", "alice123");
        File picture = StandIn.picture("complaint", 8);
        // The extras carry the complaint's name, type and target kind, plus bob's full JID as the
        // id, and setup() drives the screen through create, start and resume.
        ComplainSubmitActivity screen = Robolectric.buildActivity(ComplainSubmitActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ComplainSubmitActivity.class).putExtra("name", "Fraud")
                        .putExtra("type", "cheat").putExtra("target", "user").putExtra("id", "bob@standin.local")).setup().get();
        ((EditText) screen.findViewById(ViewIds.content)).setText("spam all day");
        android.widget.GridView grid = screen.findViewById(ViewIds.listView);
        // Passing null as the convert view makes the adapter build a new first cell; its click
        // must start an activity for result, which the next line takes from the shadow.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // receiveResult hands the screen the picked file's URI as a successful result for the same
        // intent, so the screen sees it as the picker's answer.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertTrue(screen.findViewById(ViewIds.sureBtn).isEnabled());
        screen.findViewById(ViewIds.sureBtn).performClick();
        // A one-slot array, because the lambda may only capture effectively final locals; it lets
        // the poll hand the found intent out.
        Intent[] list = new Intent[1];
        StandIn.await("the complaint list", () -> {
            // getNextStartedActivity removes the intent it returns, so intents for other screens
            // are dropped while polling. Once list[0] is set it stays set.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && NewComplaintListActivity.class.getName().equals(next.getComponent().getClassName())) {
                list[0] = next;
            }
            return list[0] != null;
        });
        // Exactly one image on alice's first complaint on the server: the picture picked above.
        assertEquals(1, standIn.server.state.accounts.get("alice").complaints.get(0).images.size());
        // The captured intent is reused so the list screen gets the extras the app itself sent.
        NewComplaintListActivity history = Robolectric.buildActivity(NewComplaintListActivity.class, list[0]).setup().get();
        RecyclerView rows = history.findViewById(ViewIds.recycle_view);
        // Awaited rather than asserted, since the adapter's data is not in place right after
        // setup.
        StandIn.await("the listed complaint", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
    }

    @Test
    public void complaintKeyRequestCarriesTheKey() throws Exception {
        StandIn.signIn("alice", "alice123");
        // toXML(null) must put the whole key, account and target joined by a colon, inside a req
        // element.
        assertTrue(new ComplainKeyIq("alice:bob@standin.local").toXML(null).toString()
                .contains("<req>alice:bob@standin.local</req>"));
    }
}
