/*
 * Prompts for the password of an encrypted file or zip archive, set up by the intent extras
 * "wrong", "fileName" and "isZip". The result goes out over the event bus, not as an activity
 * result: PasswordHolder for a zip and PasswordEvent otherwise. Tapping the title sends
 * ZipPasswordCancelEvent or FilePasswordCancelEvent instead, and both paths finish the screen.
 */
package ak.im.ui.activity

import ak.im.ui.view.ClearEditText
import im.utils.EventBusUtils
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import app.event.FilePasswordCancelEvent
import app.event.PasswordEvent
import app.event.PasswordHolder
import app.event.ZipPasswordCancelEvent
import app.ids.LayoutRes
import app.ids.ViewIds

class InputFilePassWordActivity : OldActivity() {

    companion object {
        val TAG="InviteCodeActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_input_file_pwd)
        // Missing extras fall back to false, so the caller gets a file (not zip) prompt with the
        // wrong-password hint hidden; fileName may be null.
        val wrong: Boolean = intent.getBooleanExtra("wrong",false)
        val fileName: String? = intent.getStringExtra("fileName")
        val isZip: Boolean = intent.getBooleanExtra("isZip",false)

        findViewById<ClearEditText>(ViewIds.codeInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This runs only after an edit, so the button's state before the first keystroke
                // comes from the layout.
                findViewById<Button>(ViewIds.nextStep).isEnabled = !(s==null || s.isEmpty())

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        val titleView=findViewById<TextView>(ViewIds.tv_title_back)
        titleView.text=fileName
        titleView.setOnClickListener {
            if (isZip)
                EventBusUtils.sendEvent(ZipPasswordCancelEvent())
            else
                EventBusUtils.sendEvent(FilePasswordCancelEvent())
            finish()
        }
        findViewById<Button>(ViewIds.nextStep).setOnClickListener {
            if(isZip)
            // The raw text is sent without trimming, so leading and trailing spaces are part of
            // the password.
            EventBusUtils.sendEvent(PasswordHolder(findViewById<ClearEditText>(ViewIds.codeInput).text.toString()))
            else
                EventBusUtils.sendEvent(PasswordEvent(findViewById<ClearEditText>(ViewIds.codeInput).text.toString()))
            finish()
        }
        // INVISIBLE rather than GONE keeps the hint's space in the layout, so the layout does not
        // shift between the first try and a retry.
        findViewById<TextView>(ViewIds.hintTV).visibility=if(wrong) View.VISIBLE else View.INVISIBLE
    }

    override fun onStop() {
        super.onStop()
    }
}
