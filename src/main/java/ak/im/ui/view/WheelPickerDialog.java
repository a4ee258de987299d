/*
 * A dialog that shows a wheel picker with confirm and cancel buttons from a single layout. The
 * constructor inflates the layout and stores the views, so the listener setters and getWheelView
 * can be used as soon as the dialog is constructed. The dialog does not set any listeners itself;
 * the caller adds them and reads the value from the wheel.
 */
package ak.im.ui.view;

import ak.im.ui.wheelview.WheelView;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.ids.LayoutRes;
import app.ids.ViewIds;

public class WheelPickerDialog extends Dialog {
    private Button confirmButton;
    private Button cancelButton;
    private WheelView wheelView;

    public WheelPickerDialog(Context context, int themeResId) {
        super(context, themeResId);
        CustomDialog();
    }

    /**
     * Runs from the constructor. Calling it again inflates a new layout, replaces the dialog
     * content and points the fields at the new views, so listeners set earlier would stay on the
     * old buttons.
     */
    public void CustomDialog() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(LayoutRes.secondsview, null);
        cancelButton = (Button) dialogView.findViewById(ViewIds.cancel_t);
        confirmButton = (Button) dialogView.findViewById(ViewIds.confirm_t);
        setWheelView((WheelView) dialogView.findViewById(ViewIds.seconds));
        super.setContentView(dialogView);
    }

    public WheelView getWheelView() {
        return wheelView;
    }

    /**
     * The listener is attached straight to the button; this class adds no dismiss or other
     * handling around it.
     */
    public void setOnNegativeListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setOnPositiveListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    public void setWheelView(WheelView wheelView) {
        this.wheelView = wheelView;
    }
}
