/*
 * Collects a new PIN typed into two fields and returns it under "pin" with RESULT_OK once both
 * trimmed entries are non-empty and equal; otherwise the reason appears in the error line and the
 * screen stays open.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.module.AKTextInputFilter
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView

/**
 * A new PIN for the certificate, typed twice (letters and digits, up to 10, as on installing);
 * the caller gets it back under "pin".
 */
class ResetPinActivity : SlideBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pin)
        findViewById<View>(R.id.tv_title_back).setOnClickListener { finish() }
        val pin = findViewById<EditText>(R.id.et_pin)
        val confirm = findViewById<EditText>(R.id.et_pin_confirm)
        for (field in arrayOf(pin, confirm)) {
            // Both fields get the same filters: at most 10 characters, and only what
            // AKTextInputFilter.numberAlphaBetFilter lets through.
            field.filters = arrayOf(InputFilter.LengthFilter(10), AKTextInputFilter.numberAlphaBetFilter())
        }
        val error = findViewById<TextView>(R.id.tv_error_hint)
        findViewById<View>(R.id.btn).setOnClickListener {
            val value = pin.text.toString().trim()
            // Emptiness is checked first, so two empty fields report the empty hint, not a
            // mismatch; null means the entry is accepted.
            val hint = when {
                value.isEmpty() -> getString(R.string.pin_code_empty_hint)
                value != confirm.text.toString().trim() -> getString(R.string.pin_not_same)
                else -> null
            }
            if (hint != null) {
                error.text = hint
                error.visible()
            } else {
                setResult(RESULT_OK, Intent().putExtra("pin", value))
                finish()
            }
        }
    }
}
