/*
 * Feeds a RecyclerView one row per share taken, each row built in code as three text cells. addAll
 * appends receivers and reports only the new range, and binding reads the receiver at the row's
 * position. groupId is only kept for callers to read back.
 */
package wallet;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The list of who took a share of a red packet (in group groupId): name, amount and time. */
public class RedPacketDetailAdapter extends RecyclerView.Adapter<RedPacketDetailAdapter.Holder> {
	private final Context context;
	private final String groupId;
	private final List<PocketDetailResponse.Receiver> receivers = new ArrayList<>();

	public RedPacketDetailAdapter(Context context, String groupId) {
		this.context = context;
		this.groupId = groupId;
	}

	public String getGroupId() { return groupId; }

	public void addAll(List<PocketDetailResponse.Receiver> list) {
		if (list == null || list.isEmpty()) return;
		// The old size is where the new rows begin: with 3 rows and 2 added, positions 3 and 4 are
		// reported inserted. Null or empty input returns before any notification.
		int start = receivers.size();
		receivers.addAll(list);
		notifyItemRangeInserted(start, list.size());
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// The row is a RecyclerView child, so it gets RecyclerView layout params, full width and
		// as tall as its text.
		row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new Holder(row);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		PocketDetailResponse.Receiver receiver = receivers.get(position);
		holder.name.setText(receiver.getUsername());
		holder.money.setText(receiver.getMoney());
		holder.time.setText(receiver.getTime());
	}

	@Override
	public int getItemCount() {
		return receivers.size();
	}

	static class Holder extends RecyclerView.ViewHolder {
		final TextView name;
		final TextView money;
		final TextView time;

		Holder(LinearLayout row) {
			super(row);
			// Cells are added left to right as name, time, money, so the row reads in that order
			// whatever order the fields are declared in; weights 2:2:1 give 40%, 40% and 20% of
			// the width.
			name = cell(row, 2);
			time = cell(row, 2);
			money = cell(row, 1);
		}

		private static TextView cell(LinearLayout row, float weight) {
			TextView textView = new TextView(row.getContext());
			// Width 0 lets the weight alone decide the cell's share.
			row.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
			return textView;
		}
	}
}
