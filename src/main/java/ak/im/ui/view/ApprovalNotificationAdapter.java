/*
 * Binds approval-notice chat messages into list rows. Each row shows the applicant's avatar, a
 * title built from the applicant's nickname and the workflow name, the time and a workflow icon.
 * It also shows a nested list of the notice's data fields, then either agree/reject buttons or a
 * status line. Row, button and detail clicks go to listeners the host supplies through the
 * setters; each bind reattaches them and tags the views with the message or notice, so one shared
 * listener can tell rows apart. Binding a received, unread message marks it read in memory and
 * posts a ReadStatusEvent on the default EventBus.
 */
package ak.im.ui.view;

import ak.im.module.BaseWorkflow;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import im.utils.DateUtils;
import im.utils.Log;
import ak.view.CircleImageView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import common.CommonStringRes;
import app.event.ReadStatusEvent;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ApprovalNotificationAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Starts as an empty list, so the constructor's refreshData copies the caller's messages into
     * it instead of keeping the caller's list.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    private View.OnClickListener clickListener;
    private View.OnLongClickListener contentLongClickListener;
    private View.OnClickListener agreeClickListener;
    private View.OnClickListener rejectClickListener;
    /**
     * Scratch value overwritten by both onBindViewHolder and deleteItemById; it holds whichever
     * notice was read most recently, and nothing relies on it between calls.
     */
    private IMMessage.ApprovalNoticeInfo currentNoticeInfo;

    public ApprovalNotificationAdapter(Context context, List<ChatMessage> messages) {
        this.context = context;
        refreshData(messages);
    }

    /**
     * Used by the nested details list so a tap on a detail line fires the row's own click
     * listener, which then receives the root view carrying the row's ChatMessage tag.
     */
    private static void clickContent(ApprovalViewHolder holder, View view) {
        holder.rootView.performClick();
    }

    /**
     * Same forwarding for long presses; the row handler's boolean is passed back so the details
     * list reports whether the press was consumed.
     */
    private static boolean longClickContent(ApprovalViewHolder holder, View view) {
        return holder.rootView.performLongClick();
    }

    /**
     * Chooses the text for a notice that is no longer pending. "accepted" shows the plain agreed
     * text when the approver name equals the signed-in user's name and the copied-to variant
     * otherwise. "someone_accepted" fills the operator's nickname into the template, using an
     * empty string when the user lookup returns null. "rejected" has a fixed text, and any other
     * status leaves the view's text untouched.
     */
    private void setApprovalStatusText(TextView statusTextView, String approvalStatus,
                                       String approver, String operator) {
        switch (approvalStatus) {
            case "accepted":
                if (approver.equals(UserManager.getInstance().getUserMe().getName()))
                    statusTextView.setText(StringRes.aapproval_notification_list_agreed);
                else statusTextView.setText(StringRes.approval_notification_list_agreed_cc);
                break;
            case "someone_accepted":
                User u = UserManager.getInstance().getUserInfoByName(operator, false, false);
                String nickName = u != null ? u.getNickName() : "";
                statusTextView.setText(statusTextView.getContext()
                        .getString(StringRes.approval_notification_hint_so_agreed, nickName));
                break;
            case "rejected":
                statusTextView.setText(StringRes.approval_notification_rejected);
                break;
            default:
                break;
        }
    }

    /**
     * Appends and redraws the whole list. If there is no list yet, the caller's list itself is
     * adopted, so later changes the caller makes to it show up here.
     */
    public void addData(List<ChatMessage> messageList) {
        if (messages == null) {
            messages = messageList;
            notifyDataSetChanged();
        } else {
            messages.addAll(messageList);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes every row whose notice has the given workflow id. The i-- re-checks the same index
     * after the shift: with matches at 2 and 3, removing 2 moves the old 3 into slot 2, and the
     * loop examines slot 2 again.
     */
    public void deleteItemById(String id) {
        for (int i = 0; i < messages.size(); i++) {
            currentNoticeInfo = messages.get(i).getApprovalNoticeInfo();
            if (TextUtils.equals(currentNoticeInfo.getWorkflowid(), id)) {
                messages.remove(i);
                notifyItemRemoved(i);
                i--;
            }
        }
    }

    /**
     * Removes rows whose message sequence number matches seqNO, notifying each removal at its own
     * index.
     */
    public void deleteItemBySeqNO(Long seqNO) {
        for (int i = 0; i < messages.size(); i++) {
            if (seqNO == messages.get(i).getmSeqNO()) {
                messages.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds ApprovalViewHolder rows.
        ApprovalViewHolder approvalHolder = (ApprovalViewHolder) holder;
        ChatMessage message = messages.get(position);
        currentNoticeInfo = message.getApprovalNoticeInfo();
        new com.google.gson.Gson();

        //加载申请人头像
        GlideImageManager.getInstance().
                displayUserAvatar(message.getApprovalNoticeInfo().getAuthor(), approvalHolder.avatarView);

        //发送者昵称+工作标题生成申请标题，并设置为申请人title栏的内容
        BaseWorkflow currentNoticeWorkflow =
                WorkflowManager.Companion.getInstance().getBaseWorkflowById(currentNoticeInfo.getWorkflowdefineid());
        // Without a known workflow definition the rest of the binding is skipped. Texts, icon,
        // buttons and tags are reset for this row; listeners and the read mark stay as they were.
        if (null == currentNoticeWorkflow) {
            approvalHolder.approverNameText.setText("");
            approvalHolder.typeNameText.setText("");
            approvalHolder.approvalTypeIcon.setImageResource(DrawableRes.ic_workspace_selected);
            approvalHolder.timeText.setText(DateUtils.getDisplayTime(context, message.getTimestamp()));
            approvalHolder.contentLayout.setVisibility(View.GONE);
            approvalHolder.statusText.setVisibility(View.GONE);
            approvalHolder.detailsList.setAdapter(null);
            approvalHolder.rootView.setTag(message);
            approvalHolder.agreeButton.setTag(currentNoticeInfo);
            approvalHolder.rejectButton.setTag(currentNoticeInfo);
            return;
        }
        // The title comes from the workflow_list_title template with the applicant's nickname and
        // the workflow name; an unknown applicant gives an empty nickname rather than failing.
        String workflowTitle = currentNoticeWorkflow.getName();
        User userInfo = UserManager.getInstance().getUserInfoByName(currentNoticeInfo.getAuthor(), false,
                false);
        String nickName = userInfo != null ? userInfo.getNickName() : "";
        String approvalTitle = String.format(context.getString(StringRes.workflow_list_title), nickName,
                workflowTitle);
        approvalHolder.approverNameText.setText(approvalTitle);

        //设置申请时间
        approvalHolder.timeText.setText(DateUtils.getDisplayTime(context, message.getTimestamp()));

        //设置申请类型名称
        approvalHolder.typeNameText.setText(workflowTitle);

        //根据不同的工作流定义设置不同的icon
        GlideImageManager.getInstance().
                displayImage(currentNoticeWorkflow.getIconUrl(), DrawableRes.ic_workspace_selected,
                        approvalHolder.approvalTypeIcon);

        // 隐藏和显示按钮组
        switch (currentNoticeInfo.getStatus()) {
            // Only pending notices show the button group. Workflows flagged for document approval
            // and signature get one sign-and-authorize button and no reject button. Otherwise the
            // reject button is made visible again, because a recycled row may have hidden it.
            case "processing":
                approvalHolder.contentLayout.setVisibility(View.VISIBLE);
                if (currentNoticeWorkflow.isDocApprovalAndSignature()) {
                    approvalHolder.agreeButton.setText(CommonStringRes.sign_and_authorize);
                    approvalHolder.rejectButton.setVisibility(View.GONE);
                } else {
                    approvalHolder.agreeButton.setText(StringRes.approval_agree);
                    approvalHolder.rejectButton.setVisibility(View.VISIBLE);
                }
                approvalHolder.statusText.setVisibility(View.GONE);
                break;
            default:
                // Every other status hides the buttons and shows the status line, filled by
                // setApprovalStatusText from the applicant name and the operator.
                approvalHolder.contentLayout.setVisibility(View.GONE);
                approvalHolder.statusText.setVisibility(View.VISIBLE);
                String approver = currentNoticeInfo.getAuthor();
                String operator = currentNoticeInfo.getOperator();
                setApprovalStatusText(approvalHolder.statusText, currentNoticeInfo.getStatus(), approver,
                        operator);
                break;
        }

        //根据不同种类的工作流设置分支的设置
        String wfDefine = currentNoticeInfo.getWorkflowdefineid();
        // The notice payload must be the LinkedTreeMap that Gson produces for a JSON object; any
        // other type fails this cast with a ClassCastException.
        LinkedTreeMap<String, String> data =
                (LinkedTreeMap<String, String>) currentNoticeInfo.getData();
        // A fresh details adapter and layout manager are built on each bind, so the nested list
        // shows only this notice's fields even when the holder is recycled.
        ApprovalListDetailsAdapter adapter =
                new ApprovalListDetailsAdapter(context, data, wfDefine);
        approvalHolder.detailsList.setLayoutManager(new LinearLayoutManager(context));
        approvalHolder.detailsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.setClickListener(view -> {
            clickContent(approvalHolder, view);
        });
        adapter.setContentOnLongClickListener(view -> longClickContent(approvalHolder, view));
        // Tags tie the shared listeners to this row: the root carries the ChatMessage, and both
        // buttons carry the ApprovalNoticeInfo.
        approvalHolder.rootView.setTag(message);
        approvalHolder.agreeButton.setTag(currentNoticeInfo);
        approvalHolder.rejectButton.setTag(currentNoticeInfo);
        // Listeners are read from the fields at bind time, so a setter called later only affects
        // rows bound after it.
        approvalHolder.rootView.setOnClickListener(clickListener);
        approvalHolder.agreeButton.setOnClickListener(agreeClickListener);
        approvalHolder.rejectButton.setOnClickListener(rejectClickListener);
        approvalHolder.rootView.setOnLongClickListener(contentLongClickListener);

        //设置已读
        if ("recv_message".equals(message.getDir()) && message.getReadStatus()
                .equals("unread")) {
            message.setReadStatus("read");
            EventBus.getDefault().post(new ReadStatusEvent(message));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout's own params apply.
        View contentView = LayoutInflater.from(context).inflate(LayoutRes.item_approval_notification
                , parent, false);
        return new ApprovalViewHolder(contentView);
    }

    /**
     * A null list is logged and ignored. Otherwise the contents are copied into the existing list
     * and every row is redrawn.
     */
    public void refreshData(List<ChatMessage> messageList) {
        if (messageList == null) {
            Log.w("ApprovalListAdapter", "ApprovalList is null cancel update");
            return;
        }
        if (messages == null) messages = messageList;
        else {
            messages.clear();
            messages.addAll(messageList);
        }

        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setContentOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.contentLongClickListener = longClickListener;
    }

    public void setOnAgreeClickListener(View.OnClickListener clickListener) {
        this.agreeClickListener = clickListener;
    }

    public void setOnRejectCLickListener(View.OnClickListener clickListener) {
        this.rejectClickListener = clickListener;
    }

    /**
     * Looks up each row view once at creation, so binding does no findViewById calls.
     */
    public static class ApprovalViewHolder extends RecyclerView.ViewHolder {
        RoundImageView approvalTypeIcon;
        TextView typeNameText;
        TextView timeText;
        CircleImageView avatarView;
        TextView approverNameText;
        RecyclerView detailsList;
        TextView statusText;
        Button agreeButton;
        Button rejectButton;
        ConstraintLayout contentLayout;
        View rootView;

        ApprovalViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            approvalTypeIcon = rootView.findViewById(ViewIds.ivApprovalType);
            typeNameText = rootView.findViewById(ViewIds.tvApprovalTypeName);
            timeText = rootView.findViewById(ViewIds.tvNoticeTime);
            avatarView = rootView.findViewById(ViewIds.ivApplyAvatar);
            approverNameText = rootView.findViewById(ViewIds.tvApprovalName);
            detailsList = rootView.findViewById(ViewIds.rvApprovalDetails);
            contentLayout = rootView.findViewById(ViewIds.layoutApproval);
            agreeButton = rootView.findViewById(ViewIds.btnAgree);
            rejectButton = rootView.findViewById(ViewIds.btnReject);
            statusText = rootView.findViewById(ViewIds.tvStatus);
        }
    }
}
