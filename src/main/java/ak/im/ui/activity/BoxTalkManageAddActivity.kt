/*
 * Collects a new member's name, account, password, phone and gender and submits them to the box
 * server. The four text fields share one TextWatcher that clears the error labels, restores the
 * highlighted field's colour and enables the add button only when every field is non-empty.
 * Pressing add runs checkData, which validates the fields in order, stops at the first failure and
 * marks that field red through setErrorColor. When all checks pass, addMember posts the form to
 * BoxApi behind a progress dialog. On success a MemberAddedEvent is sent and the screen closes;
 * failures are shown as an alert, a toast or a field-specific label.
 */
package ak.im.ui.activity

import ak.im.module.BoxMemberListBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKTools
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import api.BoxApi
import app.event.MemberAddedEvent
import app.ids.ColorRes
import app.ids.StringRes
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_boxtalk_manage_add.*
import im.utils.PhoneUtils
import java.util.HashMap
import java.util.regex.Pattern

class BoxTalkManageAddActivity : BoxTalkManagerBaseActivity() {
    /**
     * Holds the last field that setErrorColor marked red, so that the next edit in any field turns
     * it back to black_33.
     */
    var currentView: EditText? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(app.ids.LayoutRes.activity_boxtalk_manage_add)
        AKTools.addClickListenerForPasswordSwitch(codeInput,displayHideSwitch)
        mIVBack.setOnClickListener { onBackClicked() }

        val changeListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                error_phone.text = ""
                error_account.text = ""
                error_pwd.text = ""
                // Only emptiness is checked here, and format rules wait for checkData when add is
                // pressed.
                add.isEnabled = (input_name.text.isNotEmpty()
                        && input_account.text.isNotEmpty() &&
                        codeInput.text.isNotEmpty() &&
                        input_phone.text.isNotEmpty())
                currentView?.setTextColor(resources.getColor(ColorRes.black_33))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        }
        input_name.addTextChangedListener(changeListener)
        input_account.addTextChangedListener(changeListener)
        codeInput.addTextChangedListener(changeListener)
        input_phone.addTextChangedListener(changeListener)
        add.setOnClickListener { onAddClicked() }
        male.setOnClickListener { onMaleChecked() }
        female.setOnClickListener { onFemaleChecked() }
    }

    /**
     * Male and female act as a pair: each handler checks itself and unchecks the other, so after
     * any click only the clicked one is checked.
     */
    private fun onFemaleChecked() {
        female.isChecked = true
        male.isChecked = false
    }

    private fun onMaleChecked() {
        male.isChecked = true
        female.isChecked = false
    }

    private fun onAddClicked() {
        checkData()
    }


    @SuppressLint("CheckResult")
    fun addMember(name: String, akey: String, pwd: String, phone: String, sex: String) {
        // Both the result and error callbacks dismiss this dialog, so it closes whichever way the
        // request ends.
        getIBaseActivity().showPGDialog("")
        val params = HashMap<String, Any>()
        params["mobile"] = phone
        params["akeyid"] = akey
        params["name"] = name
        params["sex"] = sex
        params["password"] = pwd
        AkeyChatUtils.boxtalkBaseApi()
                .create(BoxApi::class.java)
                .boxMemberManager(AppConfigManager.getInstance().accessToken, "add", params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onAddMemberResult,  ::onAddMemberError)
    }


    private fun onAddMemberResult(response: BoxMemberListBean) {
        getIBaseActivity().dismissPGDialog()
        if (response.return_code == 0) {
            EventBusUtils.sendEvent(MemberAddedEvent())
            finish()
        }else if (response.return_code==50332202){
            getIBaseActivity().showAlertDialog(getString(StringRes.box_add_4),
                    getString(StringRes.box_add_5),
                    getString(StringRes.know),
                    ::onOpenExpansionHelp,::onCancelAlert)
        } else {
            // Every other failure is routed by errorfield to one of the inline labels, and the
            // form stays open.
            val field = response.errorfield
            val desc = response.description
            showErrorByField(field, desc)
        }
    }


    private fun onCancelAlert(v:View?){
        getIBaseActivity().dismissAlertDialog()
    }

    private fun onOpenExpansionHelp(v:View?){
        val i = Intent(this, WebViewActivity::class.java)
        i.putExtra("purpose","Expansion-box")
        startActivity(i)
    }

    /**
     * Network or parsing failures get a generic toast, and the entered data stays in place for a
     * retry.
     */
    private fun onAddMemberError(err: Throwable) {
        getIBaseActivity().dismissPGDialog()
        getIBaseActivity().showToast(getString(StringRes.box_add_6))
        err.printStackTrace()
    }

    fun showErrorByField(field: String, error: String) {
        // Errors for "name" and "akeyid" share the account label. Any other field name, for
        // example "password", is shown under the phone label.
        if (field == "name" || field == "akeyid")
            error_account.text = error
        else
            error_phone.text = error
    }

    fun setErrorColor(v: EditText) {
        v.setTextColor(resources.getColor(ColorRes.red))
        currentView = v
    }

    private fun onBackClicked() {
        finish()
    }


    fun checkData() {
        val name = input_name.text.toString()
        // A name over 15 characters is rejected by colour alone, since no label text is set for
        // it.
        if (name.length > 15) {
            setErrorColor(input_name)
            return
        }
        val account = input_account.text.toString()
        // The account must be 6 to 256 characters drawn from letters, digits, '.', '@', '_' and
        // '-'. For example, "ab_12" fails at 5 characters and "user.name@x" passes.
        if (!Pattern.compile("^[A-Za-z0-9.@_\\-]{6,256}$").matcher(account).matches()) {
            error_account.text = getString(StringRes.box_add_1)
            setErrorColor(input_account)
            return
        }
        val passwd = codeInput.text.toString()
        // Any positive result from checkAKPwd counts as a failure, while zero or below passes.
        if(AKTools.checkAKPwd(passwd)>0){
            error_pwd.text = getString(StringRes.box_add_2)
            setErrorColor(codeInput)
            return
        }
        val phone = input_phone.text.toString()
        // Whitespace is stripped before this check; the stripped number is what gets sent.
        val filterZhPhone = phone.replace("\\s*".toRegex(),"")
        if (!PhoneUtils.isMobileNumberNew(filterZhPhone)) {
            setErrorColor(input_phone)
            error_phone.text = getString(StringRes.box_add_3)
            return
        }
        // Gender is "male" only when male is checked. Otherwise it is "female", including when
        // neither option was ever clicked.
        addMember(name, account, passwd, filterZhPhone, if (male.isChecked) "male" else "female")
    }
}
