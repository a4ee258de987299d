package ak.im.sdk.manager

import ak.im.module.ChatMessage
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.UserListActivity
import im.utils.AkeyChatUtils
import android.app.Activity
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import app.ids.AppContextHolder
import app.StringRes

class ForwardHelper {
    companion object {

        //都是需要弹出弹框的
        private val transmitPurposes= listOf(
            "dHJhbnNtaXQtbmV3LW1zZw==",
            "dHJhbnNtaXRfbXNncw==",
            "dHJhbnNtaXQtYQ=="
        )

        private val sharePurposes = listOf(
            "outside_send",
            "carrot.chat.com.ak_share_action"
        )

        /**
         * Returns true when the purpose exactly matches an entry in either list, or when
         * AkeyChatUtils.isOutsideSend accepts it; a null purpose matches neither list and is
         * passed on to isOutsideSend.
         */
        private fun isForwardPurpose(purpose: String?):Boolean{
            if(transmitPurposes.contains(purpose) || sharePurposes.contains(purpose)) return true
            if(AkeyChatUtils.isOutsideSend(purpose)) return true
            im.utils.Log.i("ForwardHelper", "not in list, so no need show forward confirm purpose is $purpose")
            return false
        }

        @JvmStatic
        fun forwardConfirm(@NonNull iBaseActivity: IBaseActivity, @NonNull nickName:String, @Nullable purpose:String?, @Nullable message:ChatMessage?, forwardOrDoOtherThings: () -> Unit){
            val isForward = isForwardPurpose(purpose)
            if(isForward){
                iBaseActivity.showAlertDialog(getConfirmTip(iBaseActivity.activity, purpose, message, nickName), {
                    forwardOrDoOtherThings()
                    iBaseActivity.dismissAlertDialog()
                }, {
                    iBaseActivity.dismissAlertDialog()
                })
                im.utils.Log.i("ForwardHelper", "show forward confirm  purpose is $purpose")
            }else{
                forwardOrDoOtherThings()
                im.utils.Log.i("ForwardHelper", "not need show forward confirm, purpose is $purpose")
            }
        }

        @JvmStatic
        @NonNull
        fun getBroadcastName(users: List<String>): String {
            // Joins the contact nicknames with the separator string. Users not found in contacts
            // add no name, but index still counts them, so a separator is still added: three users
            // give two separators.
            var forwardTo = ""
            var index = 0
            users.forEach {
                UserManager.getInstance().getUserIncontacters(it)?.let { contacter->
                    forwardTo += contacter.nickName
                }
                index++
                if(index< users.size) forwardTo += AppContextHolder.get().getString(StringRes.splitflag)
            }
            // A label longer than 15 characters keeps its first 12 plus "...", which makes it
            // exactly 15.
            if(forwardTo.length>15){
                forwardTo = forwardTo.substring(0, 12)
                forwardTo = "$forwardTo..."
            }
            return forwardTo
        }

        @JvmStatic
        fun getConfirmTip(activity:Activity, purpose:String?, chatMessage: ChatMessage?, nickName:String, isOnlyRead: Boolean = false):String{
            // A tip resource stored in GlobalValueProvider for this message's uniqueId takes
            // priority. A null message or a missing resource, mapped to -1, gives an empty string,
            // so the purpose-based text below is used.
            var confrim = chatMessage?.let { GlobalValueProvider.getForwardTip(it.uniqueId)?:-1 }?.let { resId ->
                if(resId!=-1)
                    activity.getString(resId, nickName)
                else ""
            }?:""
            // In read-only mode the nickname alone is returned, even if a tip was resolved.
            if(isOnlyRead) return nickName
            if(confrim.isEmpty()) {
                if (transmitPurposes.contains(purpose)) {
                    // In UserListActivity, a multi-name list (containing "、") gets the current
                    // user's nickname put in front, then the same 15/12 truncation as
                    // getBroadcastName.
                    confrim = {
                        if (activity is UserListActivity && nickName.contains("、")) {
                            //这里多选一个人就是转发或者转发给自己
                            var newForwardName = UserManager.getInstance().getUserMe().nickName + "、" + nickName
                            if(newForwardName.length>15){
                                newForwardName = newForwardName.substring(0, 12)
                                newForwardName = "$newForwardName..."
                            }
                            activity.getString(StringRes.new_transform_6, newForwardName)
                        } else
                            activity.getString(StringRes.dialog_forward_message, nickName)
                    }()
                } else if (sharePurposes.contains(purpose) || AkeyChatUtils.isOutsideSend(purpose)) {
                    // Share and outside-send purposes use the new_transform_6 template in
                    // UserListActivity and the share-content template elsewhere.
                    confrim = if (activity is UserListActivity) activity.getString(StringRes.new_transform_6, nickName)
                        else activity.getString(StringRes.dialog_share_content, nickName)
                } else {
                    // An unmatched purpose leaves the tip empty, and that empty string is
                    // returned.
                    im.utils.Log.e("ForwardHelper", "purpose not find, purpose is $purpose")
                }
            }
            return confrim
        }
    }
}
