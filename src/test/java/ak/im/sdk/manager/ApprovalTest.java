package ak.im.sdk.manager;

import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ak.im.R;
import ak.im.module.ApprovalListBean;
import ak.im.ui.activity.ApprovalDetailsActivity;
import ak.im.ui.activity.ApprovalMangerActivity;
import ak.im.ui.activity.WorkflowApplyActivity;
import ak.im.ui.view.ApprovalListAdapter;
import ak.im.ui.view.ApprovalListDetailsAdapter;
import standin.State;

/**
 * Alice's expense claim names bob as approver: bob opens it from his list "For my approval",
 * approves it, and his list shows it approved.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void approverApprovesFromHisListAndItShowsApproved() throws Exception {
        // alice's claim as the stand-in keeps what she filed
        State.Workflow claim = new State.Workflow();
        claim.id = "1";
        claim.defineId = "expense";
        claim.author = "alice";
        claim.approveType = "sequence";
        claim.data = JsonParser.parseString("{\"amount\":\"12\",\"purpose\":\"paper\",\"approver\":\"bob\"}").getAsJsonObject();
        // bob is both among the approvers and among those still to answer, which is the state of a
        // claim awaiting his decision.
        claim.approvers.add("bob");
        claim.pending.add("bob");
        // The claim is added before sign-in so that it exists when bob's list first loads.
        standIn.server.state.workflows.add(claim);
        signIn("bob", "bob123");
        // The list is opened only once bob holds an access token.
        await("bob's access token", () -> !TextUtils.isEmpty(AppConfigManager.getInstance().getAccessToken()));

        // The "my_approval" type selects the list of claims awaiting bob. visible() attaches a
        // window, so the RecyclerView lays out and binds rows.
        ApprovalMangerActivity list = Robolectric.buildActivity(ApprovalMangerActivity.class,
                new Intent().putExtra("EXTRA_APPROVAL_TYPE", "my_approval")).setup().visible().get();
        RecyclerView rows = list.findViewById(R.id.rv);
        // findViewHolderForAdapterPosition returns null until row 0 is bound, so this waits for
        // the loaded list.
        await("bob's approval", () -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The details screen is built from the intent that the row click started.
        ApprovalDetailsActivity details = Robolectric.buildActivity(ApprovalDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The approval block becoming visible shows that the details have loaded and the agree
        // button can be used.
        await("the approval's answers", () -> details.findViewById(R.id.layoutApproval).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.btnAgree).performClick();
        // Three things must all hold: the details screen is closing, the list has a first row
        // again and that row's status reads "Approved".
        await("the approved claim", () -> details.isFinishing() && rows.findViewHolderForAdapterPosition(0) != null
                && "Approved".contentEquals(((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_approval_status)).getText()));
        // The server's copy of the claim records the decision as "accepted".
        assertEquals("accepted", claim.status);
    }

    @Test
    public void aFieldsHintGoesOnceItIsFilled() throws Exception {
        signIn("alice", "alice123");
        await("the workflows", () -> WorkflowManager.getInstance().getBaseWorkflowById("expense") != null);
        WorkflowApplyActivity form = Robolectric.buildActivity(WorkflowApplyActivity.class,
                new Intent().putExtra("purpose", "expense")).setup().visible().get();
        ViewGroup rows = form.findViewById(R.id.ll);
        ViewGroup amount = (ViewGroup) rows.getChildAt(0);
        // Submitting with the amount empty must show the amount row's hint.
        form.findViewById(R.id.tv).performClick();
        assertEquals(View.VISIBLE, amount.findViewById(R.id.tv_hint).getVisibility());
        ((TextView) amount.findViewById(R.id.tv_2)).setText("12");
        // After the amount is filled, submitting again hides that row's hint. The second row's
        // hint is then checked to start with "Purpose".
        form.findViewById(R.id.tv).performClick();
        assertEquals(View.GONE, amount.findViewById(R.id.tv_hint).getVisibility());
        assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.tv_hint)).getText().toString().startsWith("Purpose"));
    }

    /** A notice whose claim left a field empty (a JSON null) lists its other fields. */
    @Test
    public void aNoticeWithAnEmptyFieldListsTheOthers() throws Exception {
        signIn("bob", "bob123");
        await("the workflows", () -> WorkflowManager.getInstance().getBaseWorkflowById("expense") != null);
        // Gson reads the JSON into a LinkedTreeMap that keeps the "amount" key with a null value
        // beside "purpose".
        LinkedTreeMap data = (LinkedTreeMap) new Gson().fromJson("{\"amount\":null,\"purpose\":\"paper\"}", Object.class);
        ApprovalListDetailsAdapter fields = new ApprovalListDetailsAdapter(RuntimeEnvironment.getApplication(), data, "expense");
        // Of the two keys only "purpose" has a value, so the adapter lists one field.
        assertEquals(1, fields.getItemCount());
    }

    @Test
    public void aLeavesStartTimeOffersTheCurrentHour() throws Exception {
        signIn("alice", "alice123");
        await("the workflows", () -> WorkflowManager.getInstance().getBaseWorkflowById("leave") != null);
        WorkflowApplyActivity form = Robolectric.buildActivity(WorkflowApplyActivity.class,
                new Intent().putExtra("purpose", "leave")).setup().visible().get();
        TextView start = form.findViewById(R.id.rl_start).findViewById(R.id.tv_2);
        // The hour is read both before and after the pick, so the check passes across an hour
        // boundary. For example, with before 9 and after 10, a picked hour of 10 passes.
        int before = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        start.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ensure).performClick(); // the picker's default taken
        int after = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Calendar picked = Calendar.getInstance();
        // The picker stores its chosen time on the text view as a Long tag in milliseconds.
        picked.setTimeInMillis((Long) start.getTag());
        int hour = picked.get(Calendar.HOUR_OF_DAY);
        assertTrue("the picked hour " + hour + " is the current one", hour == before || hour == after);
    }

    /** A list first shown empty takes the next page: its rows and footer follow. */
    @Test
    public void aPageAddedToAnEmptyListIsShown() {
        ApprovalListAdapter adapter = new ApprovalListAdapter(RuntimeEnvironment.getApplication(), "my_approval", new ArrayList<>());
        adapter.addData(new ArrayList<>(Arrays.asList(new ApprovalListBean.WorkflowlistBean(), new ApprovalListBean.WorkflowlistBean())));
        // Two rows plus the footer give 3 items.
        assertEquals(3, adapter.getItemCount());
    }

    /** The rows of a further page and the footer after them are reported to the list as inserted. */
    @Test
    public void aFurtherPagesRowsAreReportedInserted() {
        ApprovalListAdapter adapter = new ApprovalListAdapter(RuntimeEnvironment.getApplication(), "my_approval",
                new ArrayList<>(Arrays.asList(new ApprovalListBean.WorkflowlistBean(), new ApprovalListBean.WorkflowlistBean())));
        // seen starts at the count before the page and follows each insert and remove
        // notification. It ends equal to the new count only if addData reports exactly the items
        // it added.
        int[] seen = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { seen[0] += count; }
            @Override public void onItemRangeRemoved(int start, int count) { seen[0] -= count; }
        });
        adapter.addData(new ArrayList<>(Arrays.asList(new ApprovalListBean.WorkflowlistBean(), new ApprovalListBean.WorkflowlistBean())));
        assertEquals(adapter.getItemCount(), seen[0]);
    }
}
