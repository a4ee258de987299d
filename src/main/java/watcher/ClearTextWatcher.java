package watcher;

import android.text.Editable;
import android.widget.EditText;

import ak.im.ui.view.ClearEditText;

/**
 * Shows a ClearEditText's clear icon while it holds text and hides it when it is empty.
 */
public class ClearTextWatcher extends SimpleTextWatcher {
    private final EditText editText;

    public ClearTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editText instanceof ClearEditText) {
            ((ClearEditText) editText).setClearDrawableVisible(s.length() > 0 && editText.hasFocus());
        }
    }
}
