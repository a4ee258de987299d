package view;

import ak.im.R;
import ak.im.module.Group;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.UserListActivity;

import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The last line under a group's member grid when the grid shows only part of the members: it
 * opens the list of the whole group.
 */
public class GroupMemberMoreView extends TextView {
    public GroupMemberMoreView(IBaseActivity iBaseActivity, Group group) {
        super(iBaseActivity.getContext());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER);
        setText(getContext().getString(R.string.all_group_member_no));
        setOnClickListener(v -> {
            Intent intent = new Intent(iBaseActivity.getContext(), UserListActivity.class);
            intent.putExtra("purpose", "display_whole_group_member");
            intent.putExtra("aim_group", group.getSimpleName());
            iBaseActivity.getActivity().startActivity(intent);
        });
    }
}
