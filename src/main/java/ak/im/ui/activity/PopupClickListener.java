/*
 * Click listener for a two-option popup that keeps the fragment, the popup and two text and icon
 * pairs. On each click it passes all of them, with the clicked view, to
 * AttachFileManageFragment.invokeTimeSort.
 */
package ak.im.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class PopupClickListener implements View.OnClickListener {
    public final AttachFileManageFragment presenter;
    public final PopupWindow popupWindow;
    public final TextView firstTextView;
    public final ImageView firstImageView;
    public final TextView secondTextView;
    public final ImageView secondImageView;

    public PopupClickListener(AttachFileManageFragment presenter,
                              PopupWindow popupWindow,
                              TextView firstTextView,
                              ImageView firstImageView,
                              TextView secondTextView,
                              ImageView secondImageView
    ) {
        this.presenter = presenter;
        this.popupWindow = popupWindow;
        this.firstTextView = firstTextView;
        this.firstImageView = firstImageView;
        this.secondTextView = secondTextView;
        this.secondImageView = secondImageView;
    }

    @Override
    public final void onClick(View it) {
        // No logic runs here: every click, from whichever view this is attached to, goes to the
        // same static method with the fields set in the constructor.
        AttachFileManageFragment.invokeTimeSort(this.presenter, this.popupWindow, this.firstTextView, this.firstImageView, this.secondTextView, this.secondImageView, it);
    }
}
