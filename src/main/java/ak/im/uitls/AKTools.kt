package ak.im.uitls

import ak.im.R
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.activity.IBaseActivityHolder
import ak.view.AKeyDialog
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.xmpp.iq.BulkCancelComplaintIQ
import app.xmpp.iq.CancelComplainIQ
import com.asim.protobuf.Akeychat
import im.utils.AkeyChatUtils
import im.utils.Log
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Small helpers shared by the sign-up, password and complaint screens.
 */
object AKTools {
    private const val TAG = "AKTools"

    /**
     * Tapping the switch shows or hides the password in the field; the switch is selected while
     * the password shows. The cursor stays at the end.
     */
    @JvmStatic
    fun addClickListenerForPasswordSwitch(editText: EditText, switch: ImageView) {
        switch.setOnClickListener {
            switch.isSelected = !switch.isSelected
            editText.transformationMethod = if (switch.isSelected) HideReturnsTransformationMethod.getInstance()
            else PasswordTransformationMethod.getInstance()
            editText.setSelection(editText.text.length)
        }
    }

    /**
     * 0 for an acceptable password (8 to 16 characters with letters and digits), otherwise the
     * string resource of the reason.
     */
    @JvmStatic
    fun checkAKPwd(pwd: String?): Int {
        if (TextUtils.isEmpty(pwd)) return R.string.login_pwd_empty_hint
        if (pwd!!.length < 8 || pwd.length > 16) return R.string.pwd_length_less
        return if (AkeyChatUtils.checkAKPwd(pwd)) 0 else R.string.pwd_error_hint_2
    }

    /**
     * The display name of a complaint type ("cheat", "gamble", ...): the string resource
     * "la_complain_<type>" where the app has one, else the type itself.
     */
    @JvmStatic
    fun getStrForComplaint(type: String?, context: Context?): String {
        if (type == null || context == null) return type ?: ""
        val id = context.resources.getIdentifier("la_complain_$type", "string", context.packageName)
        return if (id != 0) context.getString(id) else type
    }

    /**
     * Cancels complaints after an SMS check: the dialog asks for the code sent to phone (the
     * button requests it for the complaint ids), then submits it. onResult gets the server's
     * answer to the submission; the dialog closes on success.
     */
    @JvmStatic
    fun cancelComplaint(phone: String?, ids: List<String>, activity: Activity, bulk: Boolean,
                        onResult: (Akeychat.CancelComplainResponse) -> Unit) {
        val dialog = AKeyDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.complaint_submit_layout, null)
        val btn = view.findViewById<TextView>(R.id.btn)!!
        val code = view.findViewById<EditText>(R.id.code)!!
        view.findViewById<TextView>(R.id.phone)!!.text = activity.getString(R.string.ca_phone) + (phone ?: "")
        var req = if (bulk) "" else ids.firstOrNull() ?: ""
        var countdown: Disposable? = null
        btn.setOnClickListener {
            btn.isEnabled = false
            countdown = Flowable.intervalRange(0, 61, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ btn.text = activity.getString(R.string.get_sms_again, 60 - it.toInt()) },
                    {}, { btn.isEnabled = true; btn.text = activity.getString(R.string.get_verify_code) })
            XMPPConnectionManager.getInstance().sendIQWithRx(BulkCancelComplaintIQ(ids))
                .map { (it as BulkCancelComplaintIQ).getMResponse()!! }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (it.result.returnCode == 0) req = it.reqid },
                    { Log.w(TAG, "request cancel code failed," + it.message) })
        }
        dialog.setOnDismissListener { countdown?.dispose() }
        view.findViewById<Button>(R.id.submit)!!.setOnClickListener {
            val text = code.text?.toString() ?: ""
            if (text.isEmpty() || req.isEmpty()) return@setOnClickListener
            XMPPConnectionManager.getInstance().sendIQWithRx(CancelComplainIQ(req, text))
                .map { (it as CancelComplainIQ).mResponse!! }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.result.returnCode == 0) dialog.dismiss()
                    onResult(it)
                }, {
                    Log.w(TAG, "cancel complaint failed," + it.message)
                    (activity as? IBaseActivityHolder)?.iBaseActivity?.showToast(R.string.add_new_user_failure)
                })
        }
        dialog.setView(view).setViewWidth(270)
        dialog.show()
    }
}
