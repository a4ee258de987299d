/*
 * A bottom share panel with two targets that reports the chosen one to a ShareAction callback as 0
 * or 1. Building the window also dims the host activity by lowering its window alpha to 0.4 and
 * adding FLAG_DIM_BEHIND. The dismiss listener restores alpha 1 and clears the flag, so the
 * dimming lasts from construction until dismissal, not only while the panel is shown.
 */
package ak.im.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.ids.LayoutRes;
import app.ids.StyleRes;
import app.ids.ViewIds;

import share.ShareAction;

public class SharePopupWindow extends PopupWindow implements View.OnClickListener {

    private Activity activity;
    private ShareAction callback;

    /**
     * @param context 上下文对象
     */
    public  SharePopupWindow(Activity context, ShareAction cb){
        super(context);
        // activity must be assigned before setupViews runs, because setupViews reads the
        // activity's window.
        this.activity = context;
        this.callback = cb;
        setupViews(context);
    }

    private void   setupViews(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(LayoutRes.custom_board, null);
        View wechat = customView.findViewById(ViewIds.wechat);
        wechat.setOnClickListener(this);
        View wechat_circle = customView.findViewById(ViewIds.wechat_circle);
        wechat_circle.setOnClickListener(this);

        setContentView(customView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(StyleRes.AnimBottom);

        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());

        WindowManager.LayoutParams lp =  activity.getWindow().getAttributes();
        lp.alpha = 0.4f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);

        // Restoring on dismiss covers every way of closing, including outside touches and the
        // click handler.
        setOnDismissListener(() -> {
            restoreWindowAlpha();
        });
    }

    private void restoreWindowAlpha(){
        WindowManager.LayoutParams lp =  activity.getWindow().getAttributes();
        lp.alpha = 1f;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dismissing first runs the dismiss listener, so the activity is undimmed before the share
        // action starts.
        dismiss();
        if (id == ViewIds.wechat) {
            // wechat maps to 0 and wechat_circle to 1; any other id just closes the panel.
            callback.performShare(0);
        } else if (id == ViewIds.wechat_circle) {
            callback.performShare(1);
        }
    }
}
