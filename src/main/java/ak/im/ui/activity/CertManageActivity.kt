/*
 * Collects a name, phone number, ID number and PIN from four text fields, limits what can be typed
 * into each, and checks the values when installation is triggered. onCreate sets the layout and
 * then calls init, which wires the title bar, input filters and the PIN field's editor action, so
 * init must run after setContentView. The id, name, phone and pin properties look up and trim
 * their field on every read. install reads all four once and passes them to validateInputs, which
 * shows the first problem it finds in the error hint view.
 */
package ak.im.ui.activity

import ak.im.module.AKTextInputFilter
import ak.im.module.CAData
import im.utils.Log
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import im.utils.PhoneUtils
import app.util.ViewUtils
import app.util.ViewUtils.gone
import app.util.ViewUtils.visible

class CertManageActivity : SlideBaseActivity() {

    companion object {
        private const val TAG = "CertManageActivity"
    }

    private var titleView: TextView? = null
    private var mainHeadView: View? = null
    private var otherOpView: View? = null
    private lateinit var installLayout: View
    private lateinit var caInfoLayout: View
    private var resumed = false
    private var caData: CAData? = null
    /**
     * Each getter repeats the findViewById lookup and trim on every access, so it returns the
     * field's text at the time of the call and works only once the layout is set.
     */
    private val id : String get() = findViewById<EditText>(ViewIds.et_id_no).text.toString().trim()
    private val name : String get() = findViewById<EditText>(ViewIds.et_name).text.toString().trim()
    private val phone : String get() = findViewById<EditText>(ViewIds.et_phone).text.toString().trim()
    private val pin : String get() = findViewById<EditText>(ViewIds.et_pin).text.toString().trim()

    /**
     * Fields are checked in the fixed order name, phone, ID, PIN, and only the first empty one is
     * reported; with both name and phone empty, only the name hint appears. Only when all four are
     * non-empty does checkIDNo decide the result: true clears and hides the hint, false shows the
     * ID error.
     */
    private fun validateInputs(name: String, phone: String, idcode: String, pin: String): Boolean {
        val error = findViewById<TextView>(ViewIds.tv_error_hint)
        if (name.isEmpty()) {
            error.text = getString(StringRes.name_code_empty_hint)
            visible(error)
        } else if (phone.isEmpty()) {
            error.text = getString(StringRes.phone_code_empty_hint)
            visible(error)
        } else if (idcode.isEmpty()) {
            error.text = getString(StringRes.id_code_empty_hint)
            visible(error)
        } else if (pin.isEmpty()) {
            error.text = getString(StringRes.pin_code_empty_hint)
            visible(error)
        } else if (PhoneUtils.PhoneNumberChecker.checkIDNo(idcode)) {
            error.text = ""
            gone(error)
            return true
        } else {
            error.text = getString(StringRes.id_code_error_hint)
            visible(error)
        }
        return false
    }

    private fun init() {
        titleView = findViewById(ViewIds.tv_title_back)
        titleView?.text = getString(StringRes.my_ca)
        mainHeadView = findViewById(ViewIds.main_head)
        titleView!!.setOnClickListener { finish() }
        otherOpView = findViewById(ViewIds.iv_other_op)
        ViewUtils.gone(otherOpView)

        val et_phone = findViewById<EditText>(ViewIds.et_phone)
        // LengthFilter truncates input past 11, 4, 18 and 10 characters for phone, name, ID and
        // PIN respectively, and each field also gets one AKTextInputFilter character filter.
        et_phone.filters = arrayOf(InputFilter.LengthFilter(11),AKTextInputFilter.numberFilter())

        val et_name = findViewById<EditText>(ViewIds.et_name)
        et_name.filters = arrayOf(InputFilter.LengthFilter(4),AKTextInputFilter.chineseWordFilter())

        val et_id = findViewById<EditText>(ViewIds.et_id_no)
        et_id.filters = arrayOf(InputFilter.LengthFilter(18),AKTextInputFilter.idNumberFilter())

        val et_pin = findViewById<EditText>(ViewIds.et_pin)
        et_pin.filters = arrayOf(InputFilter.LengthFilter(10),AKTextInputFilter.numberAlphaBetFilter())
        installLayout = findViewById(ViewIds.ll_install)
        caInfoLayout = findViewById(ViewIds.ll_ca_info)

        // "Done" on the keyboard or the Enter key starts the installation
        et_pin.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Returning true consumes the action so no default handling runs, while any other
                // action returns false and is passed on.
                v.install()
                true
            } else {
                false
            }
        }
        enableViews(true)
    }

    private fun enableViews(enable: Boolean) {
    }

    fun View.gotoRepeatPin() {
        startActivity(Intent(this@CertManageActivity, ResetPinActivity::class.java))
    }

    fun View.install() {
        val theName = name
        val thePhone = phone
        // The qualified receiver is required because inside a View extension a bare id resolves to
        // the View's own id rather than this activity's property.
        val idNo = this@CertManageActivity.id
        val thePin = pin
        if (!validateInputs(theName, thePhone, idNo, thePin)) {
            Log.w(TAG, "illegal data do not continue")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // A window feature has to be requested before content is added, which is why this call
            // comes before setContentView. Any exception here is caught and printed, so onCreate
            // returns without rethrowing.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(LayoutRes.activity_cert_manage)
            init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
     }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    fun View.revoke() {
        // caData is a mutable property that Kotlin will not smart-cast, so it is copied into a
        // local before the null check.
        val data = caData
        if (data == null) {
            Log.w(TAG, "ca data is null")
        }
    }

    fun View.update() {
        val data = caData
        if (data == null) {
            Log.w(TAG, "ca data is null")
        }
    }
}
