/*
 * Shows the review tasks of one Group in a RecyclerView, each row with the originator's avatar and
 * display name, the subject, an open or closed status icon, an optional total count and a
 * check-status button. onBindViewHolder picks the button text and decides who sees the count. It
 * does so from whether the current user originated the review and whether the result holds the
 * user's own review. Tapping the button opens ReviewInfoActivity for that review through one
 * shared listener, and deleteOneItem removes reviews by id with a removal notification per item.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ReviewInfoActivity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import com.asim.protobuf.Akeychat;

import helper.DisplayNameHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReviewListAdapter extends RecyclerView.Adapter<ReviewListAdapter.ReviewViewHolder> {

    private Group group;
    /**
     * Holds a copy of the constructor's list, so later additions or removals in the caller's list
     * do not alter this adapter's rows.
     */
    private List<Akeychat.MucReviewInfo> reviews = new ArrayList<>();
    private Context context;

    public ReviewListAdapter(List<Akeychat.MucReviewInfo> reviewList, Context context, Group group) {
        reviews.addAll(reviewList);
        this.context = context;
        this.group = group;
    }

    /**
     * One listener instance serves every row; each row's review travels on its button's tag.
     */
    private View.OnClickListener itemClickListener = v -> onCheckStatusClick(v);

    private void onCheckStatusClick(View v) {
        Object tag = v.getTag();
        // Clicks from views other than the check-status button, or with a tag of another type, are
        // ignored.
        if (v.getId() == ViewIds.tv_check_review_status && tag instanceof Akeychat.MucReviewInfo) {
            Akeychat.MucReviewInfo info = (Akeychat.MucReviewInfo) tag;
            Intent intent = new Intent(context, ReviewInfoActivity.class);
            // The extras carry the review id, a fixed source marker and the group's simple name.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("review_id", info.getMucReviewId());
            intent.putExtra("come_from", "come_from_review_list");
            intent.putExtra("aim_group", group.getSimpleName());
            context.startActivity(intent);
        }
    }

    /**
     * Removes every review with the given id. The index is read before removal so the notification
     * points at the row that disappeared: ids [5, 7, 9] with reviewID 7 remove index 1 and notify
     * position 1. Without a match nothing changes and nothing is notified.
     */
    public void deleteOneItem(long reviewID) {
        Iterator<Akeychat.MucReviewInfo> iterator = reviews.iterator();
        while (iterator.hasNext()) {
            Akeychat.MucReviewInfo info = iterator.next();
            if (reviewID == info.getMucReviewId()) {
                int index = reviews.indexOf(info);
                iterator.remove();
                notifyItemRemoved(index);
            }
        }
    }

    @Override
    public int getItemCount() {
        return reviews == null ? 0 : reviews.size();
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        Akeychat.MucReviewInfo info = reviews.get(position);
        boolean isMe;
        User user;
        // The originator is compared with the logged-in username; the current user's own User
        // object is used for their reviews, and other originators are looked up by name.
        if (AppConfigManager.getInstance().getUsername().equals(info.getOriginator())) {
            user = UserManager.getInstance().getUserMe();
            isMe = true;
        } else {
            isMe = false;
            user = UserManager.getInstance().getUserInfoByName(info.getOriginator());
        }

        holder.subject.setText(info.getSubject());
        if (info.getStatus() == Akeychat.TaskStatus.Closed) {
            holder.runningStatus.setImageResource(DrawableRes.ic_task_stop);
        } else {
            holder.runningStatus.setImageResource(DrawableRes.ic_task_running);
        }

        // Three cases follow. With no result, the count (0) is shown only to the originator. With
        // a result holding the user's own review, the total is shown to everyone and the button
        // reads as already posted. With any other result, the total is shown only to the
        // originator. Visibility is set in every branch because recycled holders keep the previous
        // row's state.
        Akeychat.MucReviewResult result = info.getResult();
        if (result == null) {
            holder.checkStatusButton.setText(context.getString(StringRes.review_right_now));
            if (isMe) {
                holder.totalCount.setText(String.format(context.getString(StringRes.review_total_x), 0));
                holder.totalCount.setVisibility(View.VISIBLE);
            } else {
                holder.totalCount.setVisibility(View.GONE);
            }
            holder.checkStatusButton.setText(context.getString(StringRes.review_right_now));
        } else {
            if (result.hasMyReviewResult()) {
                holder.totalCount.setText(String.format(context.getString(StringRes.review_total_x), result.getTotalCount()));
                holder.totalCount.setVisibility(View.VISIBLE);
                holder.checkStatusButton.setText(context.getString(StringRes.had_post_check_result));
            } else {
                if (isMe) {
                    holder.totalCount.setText(String.format(context.getString(StringRes.review_total_x), result.getTotalCount()));
                    holder.totalCount.setVisibility(View.VISIBLE);
                } else {
                    holder.totalCount.setVisibility(View.GONE);
                }
                holder.checkStatusButton.setText(context.getString(StringRes.review_right_now));
            }
        }
        // Tag and listener are set again on each bind so that a recycled button points at this
        // row's review.
        holder.checkStatusButton.setTag(info);
        holder.checkStatusButton.setOnClickListener(itemClickListener);
        String nickName = DisplayNameHelper.getUserDisplayNameWithOrg(user).toString();
        holder.nickname.setText(nickName);
        GlideImageManager.getInstance().displayUserAvatar(user.getName(), holder.avatar);
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the RecyclerView's layout
        // params while leaving the attaching to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(LayoutRes.group_review_item, parent, false);
        return new ReviewViewHolder(view);
    }

    public static class ReviewViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private TextView nickname;
        private ImageView runningStatus;
        private TextView subject;
        private TextView totalCount;
        private TextView checkStatusButton;

        public ReviewViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(ViewIds.iv_avatar);
            nickname = itemView.findViewById(ViewIds.tv_nickname);
            runningStatus = itemView.findViewById(ViewIds.tv_review_running_status);
            subject = itemView.findViewById(ViewIds.tv_review_subject);
            totalCount = itemView.findViewById(ViewIds.tv_review_total);
            checkStatusButton = itemView.findViewById(ViewIds.tv_check_review_status);
        }
    }
}
