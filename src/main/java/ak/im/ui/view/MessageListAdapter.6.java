package ak.im.ui.view;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import im.utils.Log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import listener.MessageClickListener;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Strings;
import transfer.TransferStatus;

/**
 * RecyclerView adapter for chat messages. Each message kind has its own holder, built by a create
 * method that binds view ids to holder fields.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    private Context context;
    private RecyclerView recyclerView;
    private IBaseActivity activity;

    private Group group;

    /**
     * Progress payload for partial item updates. text holds a TransferStatus value and percent
     * runs 0 to 100, where 100 means that stage has finished.
     */
    private static class ChangePayload {
        String text;
        int percent;

    }

    private MessageClickListener leftAvatarClickListener = null;

    private MessageClickListener clickListener = null;
    private MessageClickListener fileHolderCache = null;
    private View.OnLongClickListener avatarClickListener = null;


    private void setSelectedState(MessageViewHolder mvh, boolean bSelected) {
        // A null holder is ignored. A holder without a select icon is logged and skipped, leaving
        // its icon state unchanged.
        if (mvh == null) return;
        if (mvh.selectIcon == null) {
            Log.w("MessageListAdapter", String.format("mvh select icon is null:%s", mvh));
            return;
        }
        if (bSelected)
            mvh.selectIcon.setImageResource(Drawables.ic_user_selected);
        else
            mvh.selectIcon.setImageResource(Drawables.ic_user_unselect);

    }

    // Applies an upload/encrypt progress payload to the matching holder
    private void updateAttachmentView(Object payloadObj, MessageViewHolder mvh) {
        // The cast assumes every payload passed here is a ChangePayload; any other payload type
        // throws ClassCastException instead of being skipped.
        ChangePayload payload = (ChangePayload) payloadObj;
        // Forwarded images react only to upload progress; encryption and other statuses leave the
        // holder untouched. For percent 42 the image is dimmed to alpha 0.2 under a percent label,
        // and at 100 it returns to full opacity.
        if (mvh instanceof ForwardHolder) {
            if (!TransferStatus.UPLOADING.equals(payload.text)) {
                return;
            }
            if (payload.percent == 100) {
                ((ForwardHolder) mvh).percentText.setVisibility(View.GONE);
                ((ForwardHolder) mvh).imageView.setAlpha(1.0f);
            } else {
                ((ForwardHolder) mvh).percentText.setVisibility(View.VISIBLE);
                ((ForwardHolder) mvh).imageView.setAlpha(0.2f);
                ((ForwardHolder) mvh).percentText.setText(context.getString(Strings.default_percent, payload.percent));
            }
        } else if (mvh instanceof VideoMessageHolder) {
            // Video holders also ignore every status except UPLOADING, and they only show or hide
            // the progress label.
            if (!TransferStatus.UPLOADING.equals(payload.text)) {
                return;
            }
            if (payload.percent == 100) {
                ((VideoMessageHolder) mvh).progressText.setVisibility(View.GONE);
            } else {
                ((VideoMessageHolder) mvh).progressText.setVisibility(View.VISIBLE);
                ((VideoMessageHolder) mvh).progressText.setText(context.getString(Strings.default_percent, payload.percent));
            }
        } else if (mvh instanceof DownloadFileHolder) {
            // If the status is neither UPLOADING nor ENCRYPTING, the state label is set to this
            // empty string while the bar and percent still update.
            String progressStr = "";
            // The 100 check comes before the status check, so a finished upload and a finished
            // encryption both hide the bar and only change the state label. fileStateText keeps
            // whatever visibility it had before.
            if (payload.percent == 100) {
                ((DownloadFileHolder) mvh).progressBar.setVisibility(View.GONE);
                ((DownloadFileHolder) mvh).progressTextView.setVisibility(View.GONE);
                if (TransferStatus.UPLOADING.equals(payload.text)) {
                    progressStr = context.getString(Strings.upload_finish_wait_send);
                } else if (TransferStatus.ENCRYPTING.equals(payload.text))
                    progressStr = context.getString(Strings.encrypt_finish_wait_upload);
                ((DownloadFileHolder) mvh).fileStateText.setText(progressStr);
            } else {
                if (TransferStatus.UPLOADING.equals(payload.text))
                    progressStr = context.getString(Strings.uploading);
                else if (TransferStatus.ENCRYPTING.equals(payload.text))
                    progressStr = context.getString(Strings.encrypting);
                ((DownloadFileHolder) mvh).fileStateText.setVisibility(View.VISIBLE);
                ((DownloadFileHolder) mvh).fileStateText.setText(progressStr);
                ((DownloadFileHolder) mvh).progressBar.setVisibility(View.VISIBLE);
                ((DownloadFileHolder) mvh).progressTextView.setVisibility(View.VISIBLE);
                ((DownloadFileHolder) mvh).progressBar.setProgress(payload.percent);
                ((DownloadFileHolder) mvh).progressTextView.setText(context.getString(Strings.default_percent, payload.percent));
            }
        }
    }

    private BurnLeftViewHolder createBurnLeftViewHolder(View burnLeftView, int viewType) {
        BurnLeftViewHolder mvh;
        mvh = new BurnLeftViewHolder(burnLeftView, viewType);
        mvh.nickname = (TextView) burnLeftView.findViewById(Ids.msg_nickname_burn);
        mvh.icon = (ImageView) burnLeftView.findViewById(Ids.iv_icon);
        mvh.burnButton = (ImageView) burnLeftView.findViewById(Ids.btn_left_burn);
        mvh.titleText = (TextView) burnLeftView.findViewById(Ids.left_burn_title);
        mvh.burnLayout = (LinearLayout) burnLeftView.findViewById(Ids.new_burn_left_view);
        mvh.securityIcon = (ImageView) burnLeftView.findViewById(Ids.security_img);
        mvh.timeText = (TextView) burnLeftView.findViewById(Ids.btn_left_time);
        mvh.attenIcon = (ImageView) burnLeftView.findViewById(Ids.atten_msg_img);
        // Tagging the root with its holder lets code that only receives the view recover the
        // holder through getTag. Every create method below does the same.
        burnLeftView.setTag(mvh);
        return mvh;
    }

    private BurnViewHolder createBurnViewHolder(View burnView, int viewType) {
        BurnViewHolder mvh;
        mvh = new BurnViewHolder(burnView, viewType);
        mvh.contentView = burnView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) burnView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) burnView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) burnView.findViewById(Ids.et_expandable_text);
        mvh.nicknameText = (TextView) burnView.findViewById(Ids.msg_nickname_burn);
        mvh.iconImage = (ImageView) burnView.findViewById(Ids.iv_icon);
        mvh.burnButton = (ImageView) burnView.findViewById(Ids.btn_left_burn);
        mvh.titleText = (TextView) burnView.findViewById(Ids.left_burn_title);
        // The same layout id is cast to RelativeLayout here but to LinearLayout in
        // createBurnLeftViewHolder. Each factory therefore has to be given the layout whose root
        // matches its cast, or it throws ClassCastException.
        mvh.burnLayout = (RelativeLayout) burnView.findViewById(Ids.new_burn_left_view);
        mvh.securityImage = (ImageView) burnView.findViewById(Ids.security_img);
        mvh.timeText = (TextView) burnView.findViewById(Ids.btn_left_time);
        mvh.attenImage = (ImageView) burnView.findViewById(Ids.atten_msg_img);
        burnView.setTag(mvh);
        return mvh;
    }

    private FileMessageHolder2 createImageHolder2(View imgView, int viewType) {
        FileMessageHolder2 mvh;
        mvh = new FileMessageHolder2(imgView, viewType);
        mvh.contentView = imgView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) imgView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) imgView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) imgView.findViewById(Ids.et_expandable_text);
        mvh.bubble = (View) imgView.findViewById(Ids.layout_left_image_bg);
        mvh.nickname = (TextView) imgView.findViewById(Ids.msg_nickname_image);
        mvh.iconImage = (ImageView) imgView.findViewById(Ids.iv_icon);
        mvh.image = (ImageView) imgView.findViewById(Ids.iv_left_image_thumb);
        mvh.securityImage = (ImageView) imgView.findViewById(Ids.security_img);
        mvh.timeText = (TextView) imgView.findViewById(Ids.btn_left_time);
        mvh.attenIcon = (ImageView) imgView.findViewById(Ids.atten_msg_img);
        mvh.imageContainer = (LinearLayout) imgView.findViewById(Ids.ll_msg_time);
        mvh.contentLayout = (RelativeLayout) imgView.findViewById(Ids.rl_img_root);
        mvh.readStatusImage = (TextView) imgView.findViewById(Ids.only_read_status);
        imgView.setTag(mvh);
        return mvh;
    }

    /**
     * The findViewById casts here and in the other create methods throw ClassCastException if the
     * inflated layout uses a different widget type for that id.
     */
    @SuppressLint("ClickableViewAccessibility")
    private FileMessageViewHolder createLeftFileHolder2(View filView, int viewType) {
        FileMessageViewHolder mvh;
        mvh = new FileMessageViewHolder(filView, viewType);
        mvh.contentView = filView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) filView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) filView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) filView.findViewById(Ids.et_expandable_text);
        mvh.bubbleLayout = (LinearLayout) filView.findViewById(Ids.btn_left_file);
        mvh.iconImage = (ImageView) filView.findViewById(Ids.iv_icon);
        mvh.readIcon = (ImageView) filView.findViewById(Ids.left_security_img);
        mvh.attenImage = (ImageView) filView.findViewById(Ids.atten_msg_img);
        // In this holder the time id feeds summaryText rather than a time field.
        mvh.summaryText = (TextView) filView.findViewById(Ids.btn_left_time);
        mvh.fileIcon = (ImageView) filView.findViewById(Ids.left_file_icon);
        mvh.fileNameText = (TextView) filView.findViewById(Ids.left_filename);
        mvh.fileSizeText = (TextView) filView.findViewById(Ids.left_filesize);
        mvh.nameLabel = (TextView) filView.findViewById(Ids.left_msg_nickname_file);
        mvh.fileStateText = (TextView) filView.findViewById(Ids.left_filestate);
        mvh.thumbnailImage = (ImageView) filView.findViewById(Ids.unread_file_img);
        // These two views fill the inherited progress fields, so file items can receive progress
        // updates through the shared bubble holder.
        mvh.progressBar = (ProgressBar) filView.findViewById(Ids.download_progress);
        mvh.progressTextView = (TextView) filView.findViewById(Ids.download_progress_txt);
        mvh.readStatusImage = (TextView) filView.findViewById(Ids.only_read_status);
        filView.setTag(mvh);
        return mvh;
    }

    private ArticleViewHolder2 createArticleViewHolder2(View articleView, int viewType) {
        ArticleViewHolder2 mvh;
        mvh = new ArticleViewHolder2(articleView, viewType);
        mvh.contentView = articleView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) articleView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) articleView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) articleView.findViewById(Ids.et_expandable_text);
        mvh.iconImage = (ImageView) articleView.findViewById(Ids.iv_icon);
        mvh.nicknameText = (TextView) articleView.findViewById(Ids.msg_nickname_txt);
        mvh.articleTitle = (TextView) articleView.findViewById(Ids.article_title);
        mvh.articleDesc = (TextView) articleView.findViewById(Ids.article_desc);
        mvh.articleImage = (ImageView) articleView.findViewById(Ids.article_img);
        mvh.attenImage = (ImageView) articleView.findViewById(Ids.atten_msg_img);
        mvh.articleFrom = (TextView) articleView.findViewById(Ids.article_from);
        mvh.articleUrl = (TextView) articleView.findViewById(Ids.article_url);
        mvh.securityImage = (ImageView) articleView.findViewById(Ids.security_img);
        mvh.timestampText = (TextView) articleView.findViewById(Ids.timestamp_txt);
        mvh.articleView = articleView.findViewById(Ids.article_view);
        articleView.setTag(mvh);
        return mvh;
    }

    private CardMessageHolder createCardHolder2(View cardView, int viewType) {
        CardMessageHolder mvh;
        mvh = new CardMessageHolder(cardView, viewType);
        mvh.contentView = cardView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) cardView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) cardView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) cardView.findViewById(Ids.et_expandable_text);
        mvh.iconImage = (ImageView) cardView.findViewById(Ids.iv_icon);
        mvh.securityImage = (ImageView) cardView.findViewById(Ids.security_img);
        mvh.attenImage = (ImageView) cardView.findViewById(Ids.atten_msg_img);
        mvh.avatarImage = (ImageView) cardView.findViewById(Ids.avatar_imgview);
        mvh.nicknameText = (TextView) cardView.findViewById(Ids.msg_nickname_txt);
        mvh.nickNameText = (TextView) cardView.findViewById(Ids.nick_name_txt);
        mvh.cardTypeText = (TextView) cardView.findViewById(Ids.card_type_txt);
        mvh.akeyIdText = (TextView) cardView.findViewById(Ids.akey_id_txt);
        mvh.timestampText = (TextView) cardView.findViewById(Ids.timestamp_txt);
        mvh.cardView = cardView.findViewById(Ids.card_view);
        // INVISIBLE hides the id text but keeps its space in the card layout, so the other card
        // fields do not shift.
        mvh.akeyIdText.setVisibility(View.INVISIBLE);
        cardView.setTag(mvh);
        return mvh;
    }

    private MediaViewHolder createReviewHolder2(View reviewView, int viewType) {
        MediaViewHolder mvh;
        mvh = new MediaViewHolder(reviewView, viewType);
        mvh.contentView = reviewView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) reviewView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) reviewView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) reviewView.findViewById(Ids.et_expandable_text);
        mvh.iconImage = (ImageView) reviewView.findViewById(Ids.iv_icon);
        mvh.securityImage = (ImageView) reviewView.findViewById(Ids.security_img);
        mvh.attenImage = (ImageView) reviewView.findViewById(Ids.atten_msg_img);
        mvh.nicknameText = (TextView) reviewView.findViewById(Ids.msg_nickname_txt);
        mvh.reviewSubject = (TextView) reviewView.findViewById(Ids.tv_review_subject);
        mvh.reviewOp1 = (TextView) reviewView.findViewById(Ids.tv_review_op1);
        mvh.reviewOp2 = (TextView) reviewView.findViewById(Ids.tv_review_op2);
        mvh.timestampText = (TextView) reviewView.findViewById(Ids.timestamp_txt);
        mvh.reviewView = reviewView.findViewById(Ids.review_view);
        reviewView.setTag(mvh);
        return mvh;
    }

    private void bindSignInMessage(SignHolder holder, ChatMessage cm, User user, boolean avatarClickable) {
        bindAvatar(holder.iconImage, user, avatarClickable, holder);
        // In select mode the long-click is dropped so it cannot compete with selection. Otherwise
        // the message is tagged onto the root so the shared long-click listener can read it back
        // from the view.
        if (isSelectMode()) {
            holder.signRoot.setOnLongClickListener(null);
        } else {
            holder.signRoot.setTag(cm);
            holder.signRoot.setOnLongClickListener(avatarClickListener);
        }
        // A holder is reused across rows, so without sign-in info both texts are blanked.
        // Otherwise the previous message's text would stay visible.
        Akeychat.MucSignInInfo signInInfo = cm.getInInfo();
        if (signInInfo != null) {
            holder.passMessageText.setText(signInInfo.getSigninMessage());
            // sign-in counts are shown only for public groups, to the owner, or on one's own message
            if (!group.isPublicOfSign() && !group.isOwner(UserManager.getInstance().getUserMe().getJID())
                    && !cm.getDir().equals("send_message")) {
                // Everyone else sees only the success text, with no counts.
                holder.signTimesText.setText(activity.getContext().getString(Strings.group_sign_in_success));
            } else {
                // The format arguments are the continuous count followed by the total count, in
                // that order.
                holder.signTimesText.setText(activity.getContext()
                        .getString(Strings.group_sign_in_time, signInInfo.getContinuousSigninCount(),
                                signInInfo.getAllSigninCount()));
            }
        } else {
            holder.passMessageText.setText("");
            holder.signTimesText.setText("");
        }
    }

    private void bindImageMessage(ForwardHolder holder, int[] dimes, ChatMessage cm) {
        ImageView iv = holder.imageView;
        View time = holder.contentView;
        View lbg = holder.bubbleView;
        RelativeLayout ll = holder.footerLayout;
        LinearLayout cntLayout = holder.contentLayout;
        boolean hasTime = false;
        if (time.getVisibility() == View.VISIBLE) {
            hasTime = true;
        }
        // A visible time header or an image judged too small both force the bubble treatment;
        // tooSmall is also passed on separately.
        final boolean tooSmall = isImageTooSmall(cm);
        setBubbleSize(time, lbg, ll, iv, cntLayout, dimes, hasTime || tooSmall, true, tooSmall);
    }

    private void clearListeners(View bubble, ImageView icon) {
        // Clearing a bubble removes only the bubble's click, touch and long-click handlers and the
        // icon's long-click. A click handler on the icon is kept.
        bubble.setOnClickListener(null);
        bubble.setOnTouchListener(null);
        bubble.setClickable(false);
        bubble.setOnLongClickListener(null);
        bubble.setLongClickable(false);
        icon.setOnLongClickListener(null);
        icon.setLongClickable(false);
    }

    private void clearAllListeners(View view, TextView textView1, ImageView imageView) {
        imageView.setOnClickListener(null);
        imageView.setOnTouchListener(null);
        imageView.setClickable(false);
        // setOnLongClickListener likewise turns long-click back on when given null, which is why
        // setLongClickable(false) comes after it here and in clearListeners.
        view.setOnLongClickListener(null);
        view.setLongClickable(false);
        view.setOnTouchListener(null);
        // setOnClickListener marks a view clickable even when given null, so setClickable(false)
        // has to follow it. Swapping the two calls would leave the view clickable.
        view.setOnClickListener(null);
        view.setClickable(false);
        textView1.setOnClickListener(null);
        textView1.setOnTouchListener(null);
        textView1.setClickable(false);
    }

    private void applySendBubble(View time, View lbg, ImageView iv, int[] dimes) {
        ViewGroup.LayoutParams lp = lbg.getLayoutParams();
        // A visible time view gets the green bubble with the wider right padding and the larger
        // top margin. Without it there is no background, no right padding and the smaller margin.
        // Left, top and bottom padding are always preserved.
        if (time.getVisibility() == View.VISIBLE) {
            setViewWidth(time, dimes);
            if (iv instanceof RoundImageView)
                ((RoundImageView) iv).setMCornerType(1);
            lbg.setPadding(lbg.getPaddingLeft(), lbg.getPaddingTop(), context.getResources().getDimensionPixelOffset(Dimens.send_bubble_padding_right2), lbg.getPaddingBottom());
            lbg.setBackgroundResource(Drawables.message_right_green_bg);
            // The margin is only adjusted when the bubble sits in a LinearLayout; other parent
            // types keep their margin unchanged.
            if (lp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lp).topMargin = context.getResources().getDimensionPixelOffset(Dimens.send_bubble_margin_top);
            }
        } else {
            lbg.setPadding(lbg.getPaddingLeft(), lbg.getPaddingTop(), 0, lbg.getPaddingBottom());
            if (iv instanceof RoundImageView)
                ((RoundImageView) iv).setMCornerType(3);
            lbg.setBackgroundResource(0);
            if (lp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lp).topMargin = context.getResources().getDimensionPixelOffset(Dimens.send_bubble_margin_top2);
            }
        }
    }

    private void applyLeftBubble(View time, View lbg, ImageView iv, int[] dimes) {
        // Received bubbles adjust only the left padding and never touch the top margin, unlike the
        // send side.
        if (time.getVisibility() == View.VISIBLE) {
            setViewWidth(time, dimes);
            lbg.setBackgroundResource(Drawables.message_left_white_bg);
            lbg.setPadding(context.getResources().getDimensionPixelOffset(Dimens.recv_bubble_padding_left2), lbg.getPaddingTop(), lbg.getPaddingRight(), lbg.getPaddingBottom());
            if (iv instanceof RoundImageView)
                ((RoundImageView) iv).setMCornerType(1);
        } else {
            // Clearing by colour 0 removes the drawable just as setBackgroundResource(0) does on
            // the send side.
            lbg.setBackgroundColor(0);
            lbg.setPadding(0, lbg.getPaddingTop(), lbg.getPaddingRight(), lbg.getPaddingBottom());
            if (iv instanceof RoundImageView)
                ((RoundImageView) iv).setMCornerType(2);
        }
    }

    /**
     * Same look as a send bubble without a visible time view, but the time layout is also
     * repositioned. The last flag is passed as false here and true in applyRightBubble.
     */
    private void applyNoBubble(ImageView iv, View lbg, int[] dimes, View time, boolean unknownFriend) {
        if (iv instanceof RoundImageView)
            ((RoundImageView) iv).setMCornerType(3);
        lbg.setPadding(lbg.getPaddingLeft(), lbg.getPaddingTop(), 0, lbg.getPaddingBottom());
        lbg.setBackgroundResource(0);
        ViewGroup.LayoutParams lp = lbg.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) lp).topMargin = context.getResources().getDimensionPixelOffset(Dimens.send_bubble_margin_top2);
        setTimeLayoutParams(time, dimes, false, iv, unknownFriend, true);
    }

    private void applyRightBubble(ImageView iv, View lbg, int[] dimes, View time, boolean canDestroy) {
        if (iv instanceof RoundImageView)
            ((RoundImageView) iv).setMCornerType(1);
        lbg.setPadding(lbg.getPaddingLeft(), lbg.getPaddingTop(), context.getResources().getDimensionPixelOffset(Dimens.send_bubble_padding_right2), lbg.getPaddingBottom());
        lbg.setBackgroundResource(Drawables.message_right_green_bg);
        ViewGroup.LayoutParams lp = lbg.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) lp).topMargin = context.getResources().getDimensionPixelOffset(Dimens.send_bubble_margin_top);
        setTimeLayoutParams(time, dimes, true, iv, canDestroy, true);
    }

    private int getFirstVisiblePosition() {
        // Stays -1 when the RecyclerView has no layout manager. findFirstVisibleItemPosition also
        // returns -1 when nothing is visible, so callers must treat -1 as no position. The cast
        // requires a LinearLayoutManager or a subclass of it.
        int firstVisibleItemPosition = -1;
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null)
            firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        return firstVisibleItemPosition;
    }

    /**
     * Receives both upload and encryption progress. Its progress views come from BaseBubbleHolder.
     */
    class DownloadFileHolder extends BaseBubbleHolder {
        private ImageView iconImage;
        private TextView hintText;
        private ImageView rightIcon;
        private TextView callTitle;
        private ImageView rightImage;
        private ImageView coverImage;
        private TextView sizeText;
        private LinearLayout contentLayout;
        private TextView durationText;
        private TextView titleText;
        private ImageView bodyImage;
        private ImageView avatarImage;


        private DownloadFileHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Base for holders that show transfer progress. fileStateText, progressBar and
     * progressTextView are the views that progress payloads update.
     */
    public class BaseBubbleHolder extends BaseMessageHolder {
        public TextView fileStateText;
        public ProgressBar progressBar;
        protected TextView progressTextView;

        public TextView getmFilestate() {
            return fileStateText;
        }

        public TextView getmProgressTextView() {
            return progressTextView;
        }

        private BaseBubbleHolder(View mose_cooperation, int viewType) {
            super(mose_cooperation, viewType);
        }
    }

    /**
     * Upload progress for this holder is shown by percentText over a dimmed imageView.
     */
    class ForwardHolder extends BaseMessageHolder {
        private TextView fileNameText;
        private View bubbleView;
        private ImageView avatarImage2;
        private TextView captionText;
        private ImageView imageView;
        private ImageView avatarImage;
        private ImageView playIcon;
        private ImageView progressIcon;
        private TextView timeText;
        private TextView percentText;
        private ImageView attenImage;
        private LinearLayout contentLayout;
        private RelativeLayout footerLayout;

        private ForwardHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class VideoMessageHolder extends BaseMessageHolder {
        private View bubbleView;
        private ImageView avatarImage2;
        private TextView nameText;
        private ImageView avatarImage;
        private ImageView playIcon;
        private ImageView iconImage;
        private TextView progressText;
        private ImageView securityImage;
        private TextView timeText;
        private ImageView attenImage;
        private TextView durationLabel;

        private VideoMessageHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class SignHolder extends BaseMessageHolder {
        View selectImage;
        View signRoot;
        ImageView iconImage;
        TextView passMessageText;
        TextView signTimesText;

        public SignHolder(View itemView, int viewType) {
            super(itemView, viewType);
            selectImage = itemView.findViewById(Ids.iv_msg_select);
            // Sign-in rows hide their select mark as soon as they are built, so they never show a
            // selection marker.
            selectImage.setVisibility(View.GONE);
            signRoot = itemView.findViewById(Ids.sign_root);
            iconImage = (ImageView) itemView.findViewById(Ids.iv_icon);
            passMessageText = (TextView) itemView.findViewById(Ids.passMessage);
            signTimesText = (TextView) itemView.findViewById(Ids.signTimes);

        }
    }

    class ArticleViewHolder2 extends BaseMessageHolder {
        private ImageView iconImage;
        private TextView nicknameText;
        private View articleView;
        private TextView articleTitle;
        private TextView articleDesc;
        private ImageView articleImage;
        private ImageView attenImage;
        private TextView articleFrom;
        private TextView articleUrl;
        private TextView timestampText;
        private ImageView securityImage;

        public ArticleViewHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CardMessageHolder extends BaseMessageHolder {
        private ImageView iconImage;
        private TextView nicknameText;
        private View cardView;
        private TextView nickNameText;
        private TextView akeyIdText;
        private TextView cardTypeText;
        private TextView timestampText;
        private ImageView securityImage;
        private ImageView attenImage;
        private ImageView avatarImage;

        public CardMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class MediaViewHolder extends BaseMessageHolder {
        private ImageView iconImage;
        private TextView nicknameText;
        private View reviewView;
        private TextView reviewSubject;
        private TextView reviewOp1;
        private TextView reviewOp2;
        private TextView timestampText;
        private ImageView securityImage;
        private ImageView attenImage;

        public MediaViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileMessageHolder2 extends BaseMessageHolder {
        private ImageView iconImage;
        private TextView nickname;
        private View bubble;
        private LinearLayout imageContainer;
        private RelativeLayout contentLayout;
        private ImageView image;
        private ImageView attenIcon;
        private TextView timeText;
        private ImageView securityImage;
        private TextView readStatusImage;

        public FileMessageHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Unlike the other holders this one extends MessageViewHolder directly rather than
     * BaseMessageHolder.
     */
    class BurnLeftViewHolder extends MessageViewHolder {
        private ImageView icon;
        private TextView nickname;
        private ImageView burnButton;
        private TextView titleText;
        private TextView timeText;
        private LinearLayout burnLayout;
        private ImageView securityIcon;
        private ImageView attenIcon;

        public BurnLeftViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    public class FileMessageViewHolder extends BaseBubbleHolder {

        public TextView fileNameText;
        private TextView nameLabel;
        public TextView fileSizeText;
        public ImageView iconImage;
        private ImageView attenImage;
        public TextView summaryText;
        public ImageView fileIcon;
        public LinearLayout bubbleLayout;
        public ImageView readIcon;
        private TextView readStatusImage;
        public ImageView thumbnailImage;


        public FileMessageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
}
