/*
 * Binds a list of GroupUser entries to a RecyclerView as small vertical tiles, an avatar above a
 * single-line name, built in code instead of inflated. onCreateViewHolder builds a tile and keeps
 * its two child views in an AvatarHolder, and onBindViewHolder fills them per position, loading
 * real members' avatars through GlideImageManager. The list is held by reference, so after
 * changing it the caller has to use RecyclerView's notify methods for the row to follow.
 */
package ak.im.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ak.im.module.GroupUser;
import ak.im.sdk.manager.GlideImageManager;

/**
 * A row of member avatars with their names. A member without a user name is the screen's count
 * tile: it shows only its label (the nickname it was given).
 */
public class MemberAvatarAdapter extends RecyclerView.Adapter<MemberAvatarAdapter.AvatarHolder> {
    private final Context context;
    private final List<GroupUser> members;

    public MemberAvatarAdapter(Context context, List<GroupUser> members) {
        this.context = context;
        this.members = members;
    }

    @NonNull
    @Override
    public AvatarHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(4);
        tile.setPadding(pad, pad, pad, pad);
        ImageView avatar = new ImageView(context);
        // The avatar is fixed at 40 by 40 dp; the name below it wraps to its text.
        tile.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView name = new TextView(context);
        name.setSingleLine(true);
        tile.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AvatarHolder(tile, avatar, name);
    }

    @Override
    public void onBindViewHolder(@NonNull AvatarHolder holder, int position) {
        GroupUser member = members.get(position);
        // Both branches set the avatar's visibility because holders are recycled: a holder last
        // used for the count tile would otherwise keep its avatar hidden for a real member.
        if (member.getName() == null) {
            holder.avatar.setVisibility(ViewGroup.GONE);
            holder.name.setText(member.getmNickname());
        } else {
            holder.avatar.setVisibility(ViewGroup.VISIBLE);
            GlideImageManager.getInstance().displayUserAvatar(member.getUser(), holder.avatar);
            holder.name.setText(member.getDisplayName());
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty row instead of failing.
        return members == null ? 0 : members.size();
    }

    /**
     * Converts dp to pixels for this screen, truncating; e.g. dp(40) at density 1.5 gives 60.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    static class AvatarHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;

        AvatarHolder(LinearLayout tile, ImageView avatar, TextView name) {
            super(tile);
            this.avatar = avatar;
            this.name = name;
        }
    }
}
