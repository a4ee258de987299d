/*
 * Collects the password and nickname for a pending sign-up, checks them and registers the account.
 * The pending request lives in AppConfigManager.getInstance().reqSignUpResult, which carries the
 * reqId, phone, userName, password and nickname from one step to the next. The steps run in order:
 * submitPassword, then an optional code verification, then register and doRealSignUp, and finally
 * onSignUpResult. That last step saves credentials and posts an auto-login event. submitPassword
 * shows a progress dialog, and each later exit path dismisses it.
 */
package ak.im

import ak.im.module.SignUpBuilder
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.SwipeBackActivity
import ak.im.ui.view.ClearEditText
import ak.im.uitls.AKTools
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.event.FinishActivityEvent
import app.event.LoginType
import app.ids.DrawableRes
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds

import api.ApiResponse

import app.crypto.Md5Util

import io.reactivex.schedulers.Schedulers

import io.reactivex.android.schedulers.AndroidSchedulers

import app.net.NetworkUtils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BeepInputDataActivity:SwipeBackActivity() {
    private val TAG = "BeepInputDataActivity"
    /**
     * Holds the server name last drawn, so refreshServerInfo redraws only when the configured
     * server's name differs from it.
     */
    private var enterpriseName:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_beep_input_data)
        // Paired with the unregister in onDestroy, so a FinishActivityEvent posted anywhere closes
        // this screen while it is alive.
        EventBusUtils.register(this)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FinishActivityEvent){
        finish()
    }

    private fun initView(){
        val pwdIV = findViewById<ImageView>(ViewIds.displayHideSwitch)
        val pwdET = findViewById<ClearEditText>(ViewIds.codeInput)
        AKTools.addClickListenerForPasswordSwitch(pwdET, pwdIV)
        findViewById<TextView>(ViewIds.tv_title_back).setOnClickListener { onBackClick(it) }
        // One watcher is shared by both fields, so any edit to either one re-checks that both are
        // non-empty before enabling Continue.
        val edtCh = object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                if (p0==null)return
                val enableContinue = findViewById<TextView>(ViewIds.sign_continue)
                enableContinue.isEnabled = findViewById<ClearEditText>(ViewIds.codeInput).text.isNotEmpty() && findViewById<ClearEditText>(ViewIds.nickNameInput).text.isNotEmpty()
            }

        }
        findViewById<ClearEditText>(ViewIds.codeInput).addTextChangedListener(edtCh)
        findViewById<ClearEditText>(ViewIds.nickNameInput).addTextChangedListener(edtCh)
        findViewById<TextView>(ViewIds.sign_continue).setOnClickListener { onContinueClick(it) }
    }

    private fun submitPassword(){
        val pwd = findViewById<ClearEditText>(ViewIds.codeInput).text.toString().trim()
        // A positive result is used as a string resource id for the error text. Zero or below
        // means the password is accepted.
        val pwdErrorCheck = AKTools.checkAKPwd(pwd)
        if (pwdErrorCheck>0) {
            Log.w(TAG, "check password filed:"+getString(pwdErrorCheck))
            findViewById<TextView>(ViewIds.error_pwd).text = getString(pwdErrorCheck)
        }else{
            getIBaseActivity().showPGDialog("")
            // Without SMS service, the pending request is verified with a fixed code before
            // registering. If there is no pending request, the dialog is simply dismissed and
            // nothing else happens.
            if (!AppConfigManager.isSupportSmsService()){
                val result = AppConfigManager.getInstance().reqSignUpResult
                if (result!=null)
                    AppConfigManager.getInstance().verifySMSCodeForSignUp(result.getReqId(),"1024")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe( { response-> onVerifySmsResult(pwd, response) }, { this.onVerifySmsError(it) })
                else
                    getIBaseActivity().dismissPGDialog()
            }else{
                // With SMS service there is no verification step, and register runs while the
                // progress dialog is still showing.
                val result = AppConfigManager.getInstance().reqSignUpResult
                result?.setPassword(pwd);
                register();
            }
        }
    }
    private fun onVerifySmsResult(pwd:String,res:ApiResponse ){
        getIBaseActivity().dismissPGDialog()
        // Return code 0 means verification passed. The dialog is already dismissed at this point,
        // so the sign-up call that follows runs without it.
        if (res.getReturnCode()==0){
            val result =  AppConfigManager.getInstance().reqSignUpResult
            if (result!=null)
                result.setPassword(pwd)
            register()
        }else
            findViewById<TextView>(ViewIds.error_pwd).text = res.getDescription()
    }
    private fun onVerifySmsError(throwable:Throwable){
        getIBaseActivity().dismissPGDialog()
        Log.d(TAG,"verifySMSCodeForSignUp failed")
        findViewById<TextView>(ViewIds.error_pwd).text = throwable.message ?: throwable.toString()
    }
    private fun onBackClick(view:View){
        finish()
    }
    private fun onContinueClick(view:View){
        submitPassword()
    }

    private fun onSignUpResult(result:ApiResponse){
        getIBaseActivity().dismissPGDialog()
        // A non-zero return code shows the server's description under the nickname field and keeps
        // the screen open.
        if (result.getReturnCode()!=0){
            Log.w(TAG,"check error:"+result.getDescription())
            findViewById<TextView>(ViewIds.error_name).text = result.getDescription()
        }else{
            finish()
            val requestSignUpResult = AppConfigManager.getInstance().reqSignUpResult
            if (requestSignUpResult!=null) {
                // Stores the MD5 hash and the public-key-encrypted form of the password, then
                // makes the phone number the login key before posting the auto-login event.
                val pwdMd5 = Md5Util.MD5Encode(requestSignUpResult.password)
                val encryptedPwd = AKeyManager.getInstance().encryptPasswordByPublicKey(requestSignUpResult.password)
                AppConfigManager.getInstance().savePassword(pwdMd5, encryptedPwd)
                AppConfigManager.getInstance().loginKey = requestSignUpResult.phone
                EventBusUtils.sendEvent(LoginType("auto_login_after_sign_up"))//自动登录
            }
        }
    }
    private fun onSignUpError(throwable:Throwable){
        getIBaseActivity().dismissPGDialog()
        Log.w(TAG,"check error message:"+throwable.message)
        AkeyChatUtils.logException(throwable)
        findViewById<TextView>(ViewIds.error_name).text = throwable.message ?: throwable.toString()
    }
    /**
     * Runs inside map, before observeOn, so username and phone are persisted on the io thread.
     * This happens only when the return code is 0, and the response is passed on unchanged.
     */
    private fun saveSignUpInfo(baseData:ApiResponse):ApiResponse{
        if (baseData.getReturnCode()==0) {
            val reqSignUpResult = AppConfigManager.getInstance().reqSignUpResult
            if (reqSignUpResult!=null) {
                AppConfigManager.getInstance().username = reqSignUpResult.userName
                AppConfigManager.getInstance().phone = reqSignUpResult.phone
            }
        }
        return  baseData
    }
    /** 服务器变化时刷新服务器名称和图标 */
    private fun refreshServerInfo()
    {
        var svrName2ImgIdEntity = AppConfigManager.getInstance().server
        // Nothing happens when no server is configured. The text view shows enterpriseId, while
        // the cache compares enterpriseName.
        if (svrName2ImgIdEntity!=null && svrName2ImgIdEntity.enterpriseName!=enterpriseName) {
            GlideImageManager.getInstance().displayImage(svrName2ImgIdEntity.enterpriseLogo, DrawableRes.ic_default_server,findViewById<ImageView>(ViewIds.server_name_img))
            findViewById<TextView>(ViewIds.server_name_txt).text = svrName2ImgIdEntity.enterpriseId
            enterpriseName = svrName2ImgIdEntity.enterpriseName
        }

    }
    override fun onResume() {
        super.onResume()
        // Calling this on every resume lets a server change made on another screen show up when
        // the user returns.
        refreshServerInfo()
    }

    private fun register(){
        val nickname = findViewById<ClearEditText>(ViewIds.nickNameInput).text.toString().trim()
        // Each of the three guards below (empty nickname, no physical network, no pending request)
        // dismisses the dialog before returning, so the spinner never stays up.
        if(nickname.isEmpty()){
            findViewById<TextView>(ViewIds.error_name).text = getString(StringRes.nickname_not_null)
            getIBaseActivity().dismissPGDialog()
            return
        }
        if (!NetworkUtils.isNetWorkAvailableInPhysical()){
            findViewById<TextView>(ViewIds.error_name).text = getString(StringRes.have_not_accessiable_network)
            getIBaseActivity().dismissPGDialog()
            return
        }

        // Reads the same nickname field, so the WeChat nickname sent to the server equals the
        // nickname.
        val weChat = findViewById<ClearEditText>(ViewIds.nickNameInput)?.text.toString().trim()
        val requestSignUpResult = AppConfigManager.getInstance().reqSignUpResult
        if (requestSignUpResult==null){
            getIBaseActivity().dismissPGDialog()
            return
        }
        requestSignUpResult.nickname = nickname
        AppConfigManager.getInstance().phone = requestSignUpResult.phone
        val signUpBuilder = SignUpBuilder()
        signUpBuilder.setReqId(requestSignUpResult.reqId)
        signUpBuilder.setPassword(requestSignUpResult.password)
        signUpBuilder.setUserName(requestSignUpResult.userName)
        signUpBuilder.setNickname(requestSignUpResult.nickname)
        // The first element of the returned array goes to setKeydata and the second to setSn.
        val akeyData = AKeyManager.getInstance().bindingAkeyWhenSignUp()
        signUpBuilder.setKeydata(akeyData[0])
        signUpBuilder.setSn(akeyData[1])
        // The email, BDS, Thuraya and WhatsApp ids are sent as empty strings.
        signUpBuilder.setEmailAddress("")
        signUpBuilder.setWeChatNickName(weChat)
        signUpBuilder.setBdsId("")
        signUpBuilder.setThurayaId("")
        signUpBuilder.setWhatsAppId("")
        // The request runs on the io thread and the result is delivered on the main thread. The
        // `as` call ties the subscription to the scope returned by bindAutoDispose, so callbacks
        // stop once that scope ends.
        AppConfigManager.getInstance().doRealSignUp(signUpBuilder
        ).map {saveSignUpInfo(it)}.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({ onSignUpResult(it) }, { onSignUpError(it) })

    }

}
