/*
 * Lets the user attach up to nine images and a text, then files a complaint against a user or
 * group whose target kind, complaint type, id and display name arrive as intent extras. The urls
 * list is shared by the picker result, the delete handler, the count label and the upload; it
 * holds image paths, followed by the ADD sentinel while fewer than nine images are chosen.
 * Submitting runs submitComplain off the main thread, which posts the images and form fields as
 * multipart to ComplainApi.apply. A 404 answer resends the same parts and fields through
 * complainToOther. Success leads to a complaint record screen or SignUpSuccessActivity.
 */
package ak.im.ui.activity

import adapter.ComplainListAdapter
import ak.application.AKApplication
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.FileUtil
import im.utils.Log
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import app.event.ComplainEvent
import app.ids.LayoutRes
import res.StringRes
import app.xmpp.iq.ComplainHistoryIQ
import com.alibaba.fastjson.JSON
import com.asim.protobuf.Akeychat
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_complain_submit.*
import org.jetbrains.anko.doAsync
import api.ComplainApi
import app.crypto.Md5Util
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ComplainSubmitActivity : SwipeBackActivity() {
    /**
     * Image paths in pick order; while fewer than nine images are chosen, the last entry is ADD,
     * which stands for the add cell, so one entry means no image yet.
     */
    val urls = ArrayList<String>()
    var complainListAdapter: ComplainListAdapter? = null
    var complainType = ""
    /**
     * Copied from the "target" extra; "user" selects the user lookup in submitComplain, and any
     * other value selects the group lookup.
     */
    var complain_target = ""
    var complain_target_id = ""
    /**
     * Starts empty and is overwritten during submitComplain with the name found for the target,
     * then sent as target_akeysub.
     */
    var nickName = ""
    companion object {
        /**
         * Sentinel string stored in urls in place of a path; every loop and count skips it by
         * string equality.
         */
        private val addTag = "complain_add"

        val ADD: String
            get() = addTag
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of request code 17 carries the picked paths in the "imageUrl" string list, or the picker's one uri.
        if (requestCode == AkeyChatUtils.RESULT_CHOOSE_MEDIA) {
            // Prefers the list of picked paths and otherwise wraps the single returned uri,
            // resolved to a path, in a one-item list.
            val chooseUrl = data?.getStringArrayListExtra("imageUrl")
                    ?: FileUtil.getPath(this, data?.data)?.let { arrayListOf(it) }
            if (null != chooseUrl && chooseUrl.size > 0) {
                // Only the ADD cell is present, so the picked paths replace it outright.
                if (urls.size == 1) {
                    urls.clear()
                    urls.addAll(chooseUrl)
                    if (urls.size <= 8) {
                        urls.add(ComplainSubmitActivity.ADD)
                    }
                } else {
                    // Removes the trailing ADD before appending so it can be put back at the end.
                    urls.removeAt(urls.size - 1)
                    if (urls.size + chooseUrl.size > 9) {
                        // Takes just enough picks to reach nine: with 4 images kept and 7 picked,
                        // rest is 4, indices 0..4 add five, giving 9.
                        val rest = 9 - urls.size - 1
                        if (rest >= 0) {
                            for (i in 0..rest) {
                                urls.add(chooseUrl.get(i))
                            }
                        }
                    } else {
                        urls.addAll(chooseUrl)
                    }
                    // Puts the add cell back only when the total stays below nine.
                    if (urls.size < 9) {
                        urls.add(ComplainSubmitActivity.ADD)
                    }
                }

                complainListAdapter?.notifyDataSetChanged()
                setSizeTxt()
            }
            // Submit needs at least one real image, which here means more than the lone ADD entry.
            sureBtn.setEnabled(urls.size > 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_complain_submit)
        init()
    }

    fun init() {
        urls.add(ADD)
        back.setOnClickListener({ view->onBackClicked(view) })
        complainListAdapter = ComplainListAdapter(this, urls,this)
        // The label uses the "name" extra; the string concatenation turns a missing extra into the
        // text "null".
        type.text = getString(StringRes.complain_submint_10,"" + intent.getStringExtra("name"))
        complainType = intent.getStringExtra("type")?:""
        complain_target = intent.getStringExtra("target")?:""
        complain_target_id = intent.getStringExtra("id")?:""
        // Keeps only the part before the first "@", so "abc@host" becomes "abc".
        if (complain_target_id.isNotEmpty() && complain_target_id.contains("@")) {
            complain_target_id = complain_target_id.split("@")[0]
        }
        listView.adapter = complainListAdapter
        setSizeTxt()
        content.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Recomputed after every edit from the full text length.
                text_size.text = "(" + content.text.length + "/200)"
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        sureBtn.setOnClickListener({ view->onSubmitClicked(view) })
        // Stays disabled until onActivityResult or deleteChoosedImg finds an image in urls.
        sureBtn.setEnabled(false)
    }


    private fun onBackClicked(view:View){
        finish()
    }

    private fun onSubmitClicked(view: View){
        // The dialog stays up until a result or error callback in submitComplain or
        // complainToOther dismisses it.
        iBaseActivity.showPGDialog(getString(StringRes.please_wait))
        doAsync {
            try {
                submitComplain()
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    iBaseActivity.dismissPGDialog()
                    iBaseActivity.showToast(getString(StringRes.add_new_user_failure))
                }
            }
        }
    }






    /**
     * 根据图片总数量，设置文字提示
     */
    fun setSizeTxt() {
        var selectSize: Int
        if (urls.contains(ADD)) {
            // Excludes the add cell so the label shows only real images.
            selectSize = urls.size - 1
        } else {
            selectSize = urls.size
        }
        sizeTitle.text = getString(StringRes.complain_submit_num, "" + selectSize)
    }

    fun deleteChoosedImg(position: Int) {
        urls.removeAt(position)
        // A size of eight after a removal means the list held nine images and no add cell, so the
        // cell is restored: nine images minus one gives eight plus ADD.
        if ((urls.size == 8)) {
            if (!urls.contains(ADD)) {
                urls.add(ADD)
            }
        }
        complainListAdapter?.notifyDataSetChanged()
        setSizeTxt()
        // Disables submit again once the last image is gone and only ADD remains.
        sureBtn.setEnabled(urls.size > 1)
    }

    @SuppressLint("CheckResult")
    fun submitComplain() {
        // The first argument differs from the false passed in complainToOther, which also passes
        // its own host path.
        val api = AkeyChatUtils.baseApi(true, null)
        val parms = ArrayList<MultipartBody.Part>()
        var md5s = ArrayList<String>()
        for (url in urls) {
            if (ComplainSubmitActivity.ADD == url) {
                continue
            }
            // Vault paths are copied to a temporary file before reading; other paths are used
            // directly.
            var f: File
            if (FileUtil.isVaultPath(url)) {
                f = FileUtil.copyVaultFileToTemp(url)
            } else {
                f = File(url)
            }
            // Hashes are added in the same order as the file parts, so the md5s JSON array lines
            // up with the FileData parts.
            md5s.add(Md5Util.calculateMD5(f))
            // Vault copies are read into memory because the temporary file is deleted a few lines
            // below; plain files are streamed from disk when the body is written.
            val body = if (FileUtil.isVaultPath(url)) RequestBody.create(MediaType.parse("image/jpeg"), f.readBytes()) else RequestBody.create(MediaType.parse("image/jpeg"), f)
            parms.add(MultipartBody.Part.createFormData("FileData", f.name, body))
            if (FileUtil.isVaultPath(url)) {
                f.delete()
            }
        }
        var bodyrequest = HashMap<String, RequestBody>()
        // The current user's role id goes into target_role; complainToOther later replaces it with
        // the role's name.
        var role_id = UserManager.getInstance().getUserMe().getUser_role_id()
        val cRole = RequestBody.create(MediaType.parse("text/plain"), role_id)
        bodyrequest.put("target_role", cRole)
        val type = RequestBody.create(MediaType.parse("text/plain"), complain_target)
        bodyrequest.put("target_type", type)

        val cTarget = RequestBody.create(MediaType.parse("text/plain"), complain_target_id)
        bodyrequest.put("target_id", cTarget)

        val complaintype = RequestBody.create(MediaType.parse("text/plain"), complainType ?: "")
        bodyrequest.put("complain_type", complaintype)

        val contentBody = RequestBody.create(MediaType.parse("text/plain"), if (content.text == null || content.text.length == 0) "" else content.text.toString())
        bodyrequest.put("content", contentBody)


        val akeyid = RequestBody.create(MediaType.parse("text/plain"), UserManager.getInstance().userMe.getAkeyId())
        bodyrequest.put("akeyid", akeyid)

        Log.i("ComplainSubmitActivity", "md5 is " + JSON.toJSONString(md5s))
        val md5sBody = RequestBody.create(MediaType.parse("text/plain"), JSON.toJSONString(md5s))
        bodyrequest.put("md5s", md5sBody)
        var ak_sub: String
        var sim_name: String = ""
        var userstatus: Int = 0
        // For a user target, the account status is mapped to a number and the display name comes
        // from the user record; an unknown user leaves these fields unset.
        if ("user" == complain_target) {
            UserManager.getInstance().getUserInfoByName(complain_target_id)?.apply {
                var name = "" + accountStatus
                // Maps the status name to 1 for locked, 0 for normal and 2 for canceled; any other
                // status leaves the default 0.
                when (name) {
                    Akeychat.UserStatusType.LOCKEDUSER.name -> {
                        userstatus = 1
                    }
                    Akeychat.UserStatusType.NORMALUSER.name -> {
                        userstatus = 0
                    }
                    Akeychat.UserStatusType.CANCELEDUSER.name -> {
                        userstatus = 2
                    }
                }
                Log.i("ComplainSubmitActivity", "userstatus is " + userstatus + ",name is " + accountStatus)
                val target_akeyban = RequestBody.create(MediaType.parse("text/plain"), userstatus.toString())
                bodyrequest.put("target_akeyban", target_akeyban)

                // A non-empty remark name takes priority; otherwise nickName is used, and the
                // result is stored back into the activity field.
                if (remarkNickName == null || remarkNickName.length == 0) {
                    ak_sub = nickName
                } else {
                    ak_sub = remarkNickName
                }
                this@ComplainSubmitActivity.nickName = ak_sub
                sim_name = akeyId
            }
        } else {
            // For any other target kind, the id is looked up as a group's simple name and the
            // group's nickName and simpleName are used.
            GroupManager.getInstance().getGroupBySimpleName(complain_target_id)?.apply {
                this@ComplainSubmitActivity.nickName = nickName
                sim_name = simpleName
            }
        }
        // If the lookup found nothing, nickName keeps its earlier value and target_akeyid is sent
        // empty.
        Log.i("ComplainSubmitActivity", "nick name is " + nickName)
        val akeysub = RequestBody.create(MediaType.parse("text/plain"), nickName)
        bodyrequest.put("target_akeysub", akeysub)
        val taget_akeyId = RequestBody.create(MediaType.parse("text/plain"), sim_name)
        bodyrequest.put("target_akeyid", taget_akeyId)
        // There is no subscribeOn, so the request is subscribed on the doAsync thread; callbacks
        // are delivered on the main thread.
        api.create(ComplainApi::class.java).apply(parms, bodyrequest)
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
                    iBaseActivity.dismissPGDialog()
                    if (result.returnCode == 0) {
                        // Closes the complaint screens before moving on, on both server kinds.
                        AKApplication.closeComplainActivity()
                        if (AccountManager.getInstance().isOldServer()) {
                            val intent = Intent().apply {
                                putExtra("type", "complain")
                                setClass(this@ComplainSubmitActivity, SignUpSuccessActivity::class.java)
                            }
                            startActivity(intent)
                            finish()
                        } else {
                            doAsync {
                                try {
                                    // Queries history under the key "ownLocalPart:targetLocalPart"
                                    // with argument 1; the !! throws when mResponse is null, which
                                    // sends control to toOld.
                                    val response = (XMPPConnectionManager.getInstance().sendIQDirectly(ComplainHistoryIQ(AccountManager.getInstance().username.split("@")[0] + ":" + complain_target_id.split("@")[0], 1)) as ComplainHistoryIQ).mResponse!!
                                    runOnUiThread { openComplaintRecord(response ,this@ComplainSubmitActivity)}
                                }catch (e: Exception){
                                    e.printStackTrace()
                                    // Any failure of the history query falls back to the plain
                                    // success screen.
                                    toOld()
                                }finally {
                                    iBaseActivity.dismissPGDialog()
                                }
                            }
                        }
                    } else {
                        var errortxt = result.description
                        // A 404 in the returned description triggers the fallback, which reuses
                        // the same parts and fields.
                        if (errortxt.contains("404")) {
                            complainToOther(bodyrequest, parms)
                        } else {
                            iBaseActivity.showToast(result.description)
                        }
                    }
                }, { e ->
                    Log.e("complain", "complain error is " + e.message)
                    // A 404 in the error message triggers the same fallback; the dialog is left
                    // showing until complainToOther finishes.
                    if (e.message != null && e.message.toString().contains("404")) {
                        complainToOther(bodyrequest, parms)
                    } else {
                        iBaseActivity.dismissPGDialog()
                        e.printStackTrace()
                        iBaseActivity.showToast(getString(StringRes.add_new_user_failure))
                    }
                })
    }

    private fun openComplaintRecord(complaintHistoryResponse:Akeychat.ComplainHistoryResponse, activity: ComplainSubmitActivity){
        if (complaintHistoryResponse.result.returnCode == 0 ) {
            // When totalCount is zero, no screen is started and this activity stays open.
            if(complaintHistoryResponse.totalCount > 0){
                val intent = if (AccountManager.getInstance().isOldServer()) {
                    Intent(activity.context, ComplaintDetailsActivity::class.java)
                } else {
                    Intent(activity.context, NewComplaintListActivity::class.java)
                }.apply {
                    // The target id passed on here is the part before "@" stored by init.
                    putExtra("complaint_id", complaintHistoryResponse.id)
                    putExtra("complaint_name", activity.complain_target_id)
                    Log.debug("lwxtest","1")
                    putExtra("complaint_target",activity.complain_target)
                }
                activity.context.startActivity(intent)
                activity.finish()
            }
        } else {
            // A non-zero return code in the history response falls back to the plain success
            // screen.
            activity.toOld()
        }
    }

    /**
     * Opens the success screen with type "complain" and closes this activity; used as the fallback
     * whenever the complaint record cannot be shown.
     */
    fun toOld() {
        val intent = Intent().apply {
            putExtra("type", "complain")
            setClass(this@ComplainSubmitActivity, SignUpSuccessActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Mutates the caller's map, adding phone, token, server id and username, and replacing
     * target_role, then posts everything to the OSS center host.
     */
    fun complainToOther(map: HashMap<String, RequestBody>, part: ArrayList<MultipartBody.Part>) {
        var path = "https://" + AccountManager.getInstance().getOssCenterHost()
        Log.i("complainToOther", "path is " + path)
        var user = UserManager.getInstance().userMe
        var cPhone: RequestBody?
        if (user != null) {
            cPhone = RequestBody.create(MediaType.parse("text/plain"), user.getPhone())
            map.put("phonenumber", cPhone)
            // Replaces the role id put in by submitComplain with the role's name.
            val cRole = RequestBody.create(MediaType.parse("text/plain"), RoleManager.getInstance().getUserMeRole().getName())
            map.put("target_role", cRole)
            Log.i("lwxcc", user.getPhone() + "**" + user.getUser_role_id())
        }
        var apis = AkeyChatUtils.baseApi(false, path)
        val token = RequestBody.create(MediaType.parse("text/plain"), AccountManager.getInstance().getAccessToken())
        map.put("token", token)
        var enterpriceId = RequestBody.create(MediaType.parse("text/plain"), EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID)
        map.put("server_id", enterpriceId)
        var names = RequestBody.create(MediaType.parse("text/plain"), UserManager.getInstance().userMe.getName())
        map.put("username", names)
        // Unlike the first request, this one is subscribed on the IO scheduler.
        apis.create(ComplainApi::class.java).applyOther(part, map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
                    iBaseActivity.dismissPGDialog()
                    if (result.returnCode == 0) {
                        AKApplication.closeComplainActivity()
                        // On success, a ComplainEvent is posted before the success screen opens.
                        EventBusUtils.sendEvent(ComplainEvent())
                        val intent = Intent().apply {
                            putExtra("type", "complain")
                            setClass(this@ComplainSubmitActivity, SignUpSuccessActivity::class.java)
                        }
                        startActivity(intent)
                        finish()
                    } else {
                        iBaseActivity.showToast(result.description)
                    }
                }, { e ->
                    iBaseActivity.dismissPGDialog()
                    e.printStackTrace()
                    iBaseActivity.showToast(getString(StringRes.add_new_user_failure))
                })
    }


}
