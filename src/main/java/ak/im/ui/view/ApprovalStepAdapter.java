/*
 * Shows an approval workflow's operation records as a vertical timeline in a RecyclerView.
 * refreshData stores the caller's list, and getItemCount adds one extra row when the last record
 * names a next operator. For that extra row, onBindViewHolder builds a temporary "processing"
 * record. Each row's avatar and signature come from GlideImageManager, the display name from
 * UserManager, and the status label and color from setOperateStyle. The docApprovalAndSignature
 * flag changes only the label shown for accepted steps.
 */
package ak.im.ui.view;

import ak.im.module.ApprovalDetailsBean;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import im.utils.DateUtils;
import ak.view.CircleImageView;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ids.ColorRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class ApprovalStepAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list by reference, not a copy. It starts as an empty list so that the
     * first refreshData call has something to clear.
     */
    private List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> opRecords = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private View.OnClickListener commentCheckListener;
    /**
     * When true, an "accept" record reads as signed rather than agreed. Toggling it affects only
     * rows bound afterwards.
     */
    private boolean docApprovalAndSignature = false;
    /**
     * One listener is shared by every avatar. Each avatar's tag carries its record, so the
     * listener can tell which row was tapped.
     */
    private View.OnClickListener avatarClickListener;

    public ApprovalStepAdapter(Context context, List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> opRecords, boolean docApprovalAndSignature) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.docApprovalAndSignature = docApprovalAndSignature;
        refreshData(opRecords);
    }

    /**
     * Maps an operate code to a label and a color. "create" shows empty gray text. "forward"
     * always shows the agree label, whatever the signature flag says. Any unlisted code falls to
     * the yellow under-approval style. A null code makes the String switch throw
     * NullPointerException.
     */
    private void setOperateStyle(String operate, TextView textView) {
        String text;
        Context context = textView.getContext();
        switch (operate) {
            case "create":
                text = "";
                textView.setTextColor(ContextCompat.getColor(this.context, ColorRes.gray_99));
                break;
            case "accept":
                textView.setTextColor(ContextCompat.getColor(context, ColorRes.green_68));
                text = docApprovalAndSignature ? textView.getContext().getString(StringRes.operate_had_sign) : textView.getContext().getString(StringRes.operate_agree);
                break;
            case "cancel":
                textView.setTextColor(ContextCompat.getColor(this.context, ColorRes.gray_99));
                text = textView.getContext().getString(StringRes.opeate_undo);
                break;
            case "reject":
                textView.setTextColor(ContextCompat.getColor(this.context, ColorRes.red_f4));
                text = textView.getContext().getString(StringRes.operate_reject);
                break;
            case "processing":
                textView.setTextColor(ContextCompat.getColor(context, ColorRes.yellow_64));
                text = context.getString(StringRes.under_approval);
                break;
            case "forward":
                textView.setTextColor(ContextCompat.getColor(context, ColorRes.green_68));
                text = textView.getContext().getString(StringRes.operate_agree);
                break;
            default:
                textView.setTextColor(ContextCompat.getColor(context, ColorRes.yellow_64));
                text = context.getString(StringRes.under_approval);
                break;
        }
        textView.setText(text);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (opRecords.size() > 0) {
            if (!TextUtils.isEmpty(opRecords.get(opRecords.size() - 1).getNextoperator()))
                count = opRecords.size() + 1;
            else count = opRecords.size();
        }
        return count;
    }

    public void initCommentCheckListener(View.OnClickListener commentCheckListener) {
        this.commentCheckListener = commentCheckListener;
    }

    public boolean isDocApprovalAndSignature() {
        return docApprovalAndSignature;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates StepViewHolder.
        StepViewHolder viewHolder = (StepViewHolder) holder;
        // The first row hides its top connector and the last row hides its bottom one. A
        // single-row list hides both.
        if (position == 0)
            viewHolder.topLine.setVisibility(View.GONE);
        else viewHolder.topLine.setVisibility(View.VISIBLE);
        if (position == getItemCount() - 1)
            viewHolder.bottomLine.setVisibility(View.GONE);
        else viewHolder.bottomLine.setVisibility(View.VISIBLE);
        ApprovalDetailsBean.WorkflowBean.OpRecordBean item;
        // This position exists only when getItemCount added the extra row. With 3 records,
        // position 3 builds a pending record whose operator is record 2's next operator. Its empty
        // time then renders blank.
        if (position == opRecords.size()) {
            item = new ApprovalDetailsBean.WorkflowBean.OpRecordBean();
            item.setOperator(opRecords.get(position - 1).getNextoperator());
            item.setNextoperator("");
            item.setOperate("processing");
            item.setReason("");
            item.setOperatetime("");
        } else {
            item = opRecords.get(position);
        }
        // The avatar is loaded by operator name. The tag is set on every bind so that a recycled
        // view never reports an earlier row's record.
        GlideImageManager.getInstance().displayUserAvatar(item.getOperator(), viewHolder.avatarView);
        User operator = UserManager.getInstance().getUserInfoByName(item.getOperator(), false, false);
        viewHolder.avatarView.setOnClickListener(avatarClickListener);
        viewHolder.avatarView.setTag(item);
        String userNickName = "";
        // If the user lookup returns null, the name stays empty. If the operator is the current
        // user, the name is replaced by the "me" string.
        if (operator != null) {
            userNickName = operator.getNickName();
            if (TextUtils.equals(UserManager.getInstance().getUserMe().getName(), operator.getName())) {
                userNickName = context.getString(StringRes.operate_me);
            }
        }
        //第一个审批人和后面的审批人名称显示不一样
        if (position == 0) {
            // Only the first row runs the name through the operate_title format string.
            userNickName = String.format(context.getString(StringRes.operate_title), userNickName);
            viewHolder.operateNameText.setText(userNickName);
        } else {
            viewHolder.operateNameText.setText(userNickName);
        }

        String signatureImgKey = item.getSignatureImgKey();
        // The image view is hidden when there is no key. This keeps a recycled row from keeping an
        // earlier signature.
        if (!TextUtils.isEmpty(signatureImgKey)) {
            viewHolder.signatureImage.setVisibility(View.VISIBLE);
            GlideImageManager.getInstance().displayImage(signatureImgKey, ColorRes.image_loading, viewHolder.signatureImage);
        } else viewHolder.signatureImage.setVisibility(View.GONE);

        setOperateStyle(item.getOperate(), viewHolder.operateText);
        // Operatetime holds a number as text. Empty times, as on the synthetic row, show blank,
        // while non-numeric text makes Long.parseLong throw NumberFormatException.
        if (!TextUtils.isEmpty(item.getOperatetime()))
            viewHolder.operateTimeText.setText(DateUtils.getMDHM(Long.parseLong(item.getOperatetime())));
        else viewHolder.operateTimeText.setText("");
        viewHolder.reasonText.setText(item.getReason());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new StepViewHolder(inflater.inflate(LayoutRes.item_oprator_step, parent, false));
    }

    /**
     * Clears the previously held list, unless it is the list passed in, before replacing it.
     * Because the adapter keeps the caller's list directly, that earlier list is emptied for its
     * owner too. Nothing is notified here, so callers must refresh the view themselves.
     */
    public void refreshData(List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> list) {
        // Skipping the clear when the same list comes back avoids emptying the very data about to
        // be shown.
        if (opRecords != list) opRecords.clear();
        opRecords = list;
    }

    /**
     * Rows already bound keep the old listener until they are bound again.
     */
    public void setAvatarOnClickListenter(View.OnClickListener clickListener) {
        this.avatarClickListener = clickListener;
    }

    public void setDocApprovalAndSignature(boolean docApprovalAndSignature) {
        this.docApprovalAndSignature = docApprovalAndSignature;
    }

    /**
     * Looks up each row's views once, so that binding does no findViewById calls.
     */
    public static class StepViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarView;
        TextView operateText;
        TextView operateNameText;
        TextView operateTimeText;
        TextView reasonText;
        View topLine;
        View bottomLine;
        View rootView;
        ImageView signatureImage;

        StepViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            avatarView = rootView.findViewById(ViewIds.img_apply_avatar);
            signatureImage = rootView.findViewById(ViewIds.ivSignature);
            operateText = rootView.findViewById(ViewIds.tv_operate);
            operateNameText = rootView.findViewById(ViewIds.tv_operate_name);
            operateTimeText = rootView.findViewById(ViewIds.tv_apply_time);
            reasonText = rootView.findViewById(ViewIds.tv_reason);
            topLine = rootView.findViewById(ViewIds.line_top);
            bottomLine = rootView.findViewById(ViewIds.line_bottom);
            // Both connector views are set to software rendering.
            topLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            bottomLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
