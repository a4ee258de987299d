/*
 * Runs a chat-message forward from an Activity and keeps the user informed with dialogs. didSelect
 * stores the activity, reorders the chosen peers so the current user's name comes first, and
 * builds a ForwardHandler from the model and a callback. It then either asks for confirmation
 * first or calls prepare straight away. The handler reports progress through the callback: a
 * download prompt, a downloading dialog, a failure notice, a waiting dialog, and finally success
 * or failure to the ForwardResult. model must be set before didSelect, and dialog display is
 * posted to the UI thread.
 */
package ak.im.uitls.newtransform

import ak.im.sdk.manager.AccountManager
import im.utils.DateUtils
import im.utils.Log
import ak.view.AKeyDialog
import ak.view.AKeyPGDialog
import android.annotation.SuppressLint
import android.app.Activity
import app.ids.StringRes
import transform.ForwardCallback
import transform.ForwardHandler
import callback.ForwardResult
import org.jetbrains.anko.doAsync

@SuppressLint("LogNotTimber")
class AKCForwardCreator(){
    /**
     * Must be non-null before didSelect is called, because it is passed to ForwardHandler with !!.
     */
    var model:AKCForwardModel?=null
    var activity: Activity?=null
    var handler: ForwardHandler?=null
    /**
     * Holds the reordered peer list, which showDiaLog and showForwardSelector reuse when they call
     * prepare later.
     */
    var peers: Array<String> = arrayOf()
    /**
     * Download progress dialog, created in showDownLoadingDialog and dismissed when the download
     * fails or waiting begins.
     */
    var akeyDialog: AKeyPGDialog?=null
    var waitingDialog: AKeyPGDialog?=null
    fun didSelect(peernames: Array<String>, activity: Activity, result: ForwardResult, tips:String, chooseMore:Boolean,keepOpen:Boolean,taskName:String){
        this.activity=activity
        //如果有自己 那么把自己放到最前面
        var peers:Array<String>
        // Example: with username "me", ["a","me","b"] becomes ["me","a","b"].
        if(peernames.any { s-> s== AccountManager.getInstance().username}){
            try {
                val mPeers=peernames.asList().toMutableList()
                mPeers.remove(AccountManager.getInstance().username)
                mPeers.add(0,AccountManager.getInstance().username)
                peers=mPeers.toTypedArray()
            }catch (t:Throwable){
                // If the reordering throws, the original order is kept.
                peers=peernames
            }
        }else{
            peers=peernames
        }
        this.peers=peers
        handler= ForwardHandler(model!!, object :ForwardCallback{
            override fun downLoadFailed() {
                // Closes the progress dialog before the failure notice is shown.
                activity.runOnUiThread { akeyDialog?.dismiss() }
                showDownLoadFailedDialog()
            }

            override fun downLoading() {
                showDownLoadingDialog()
            }

            override fun needDownLoad() {
                showDiaLog()
            }

            override fun onFail(flag: NewTransformData.ForwardFailed) {
                Log.i("AKCForwardCreator","failed")
                result.onFailed()
                cancelWaitingDialog()
            }

            override fun onSuccess() {
                Log.i("AKCForwardCreator","success")
                result.onSuccess()
                cancelWaitingDialog()
                // The activity closes only for a single-choice forward that was not asked to stay
                // open.
                if(!chooseMore&&!keepOpen){
                    activity.finish()
                }
            }

            override fun waiting() {
                akeyDialog?.dismiss()
                showWaitingDialog()
            }

            override fun onCancel() {
            }

        },if(taskName.isEmpty()){
            DateUtils.getRightTime().toString()+"-"+chooseMore
        }else{
            taskName
        })
        handler!!.chooseMore=chooseMore
        Log.debug("AKCForwardCreator","lwxt prepare $keepOpen")
        // A multi-select forward without keepOpen asks the user to confirm first, and prepare runs
        // only from the confirm button.
        if(chooseMore&&!keepOpen){
            showForwardSelector(tips,keepOpen)
        }else{
            handler!!.prepare(peers, true,keepOpen)
        }
    }
    fun remindOneMsgFinish(id:String){
        handler?.remindOneMsgFinish(id)
    }

    fun showDiaLog() {
        val mDialog = AKeyDialog(activity)
        mDialog.setTip(activity?.getString(StringRes.new_transform_5))

        val ackey_ok = activity?.getString(StringRes.transform_download)
        mDialog.setPositiveButton(ackey_ok) {
            Log.debug("AKCForwardCreator","lwxt showDiaLog false")
            // After the user agrees to download, prepare is called again with false as its second
            // argument and no keepOpen argument.
            handler?.prepare(peers, false)
            mDialog.dismiss()
        }
        val ackey_cancle = activity?.getString(StringRes.cancel)
        mDialog.setNegativeButton(ackey_cancle) {
            mDialog.dismiss()
        }
        activity?.runOnUiThread{mDialog.show()}
    }

    fun showDownLoadFailedDialog() {
        val mDialog = AKeyDialog(activity)
        mDialog.setTip(activity?.getString(StringRes.new_transform_2))
        val ackey_ok = activity?.getString(StringRes.know)
        mDialog.setPositiveButton(ackey_ok) {
            mDialog.dismiss()
        }
        activity?.runOnUiThread {
            // Any exception from show is swallowed, so the notice may simply not appear.
            try {
                mDialog.show()
            }catch (t:Throwable){

            }
        }
    }
    fun showDownLoadingDialog() {
        akeyDialog= AKeyPGDialog(activity,true)
        activity?.runOnUiThread { akeyDialog?.show() }
    }

    fun showForwardSelector(tips:String,keepOpen:Boolean) {
        val mDialog = AKeyDialog(activity)
        mDialog.setTip(tips)
        mDialog.setPositiveButton(activity!!.getString(StringRes.confirm)) {
            mDialog.dismiss()
            // prepare runs on a background thread through Anko's doAsync, not on the UI thread.
            this@AKCForwardCreator.doAsync {
                Log.debug("AKCForwardCreator","lwxt showForwardSelector $keepOpen")
                handler!!.prepare(this@AKCForwardCreator.peers, true,keepOpen)
            }
        }
        mDialog.setNegativeButton(activity!!.getString(StringRes.cancel)) {
            mDialog.dismiss()
        }
        activity!!.runOnUiThread{mDialog.show()}
    }

    fun cancelWaitingDialog() {
        // Does nothing if no waiting dialog has been created yet.
        activity?.runOnUiThread {waitingDialog?.dismiss()}
    }
    @SuppressLint("SetTextI18n")
    fun showWaitingDialog() {
        activity?.runOnUiThread {
            // A new dialog is built on the UI thread on every call and replaces the earlier
            // reference.
            waitingDialog= AKeyPGDialog(activity)
            waitingDialog!!.setHintText(activity?.getString(StringRes.waiting))
            waitingDialog!!.show()
        }
    }

    companion object

}
