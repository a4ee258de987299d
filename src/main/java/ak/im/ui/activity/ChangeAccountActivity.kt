/*
 * Lists the stored accounts that can be switched to, followed by one extra blank entry, and lets
 * the user toggle an edit mode and delete accounts. init builds currentAccount from
 * AccountManager's accounts minus those without a saved password, then gives that same list
 * instance to AccountListAdapter, so showDeleteDialog has to change the list and notify the
 * adapter together. onCreate also starts a background delete of the media-store row whose data
 * path matches FileUtil.getNewBackupFilePath.
 */
package ak.im.ui.activity

import adapter.AccountListAdapter
import ak.im.module.AccountInfo
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.UserManager
import im.utils.AkeyChatUtils
import im.utils.FileUtil
import im.utils.Log
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ids.AppContextHolder
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import org.jetbrains.anko.doAsync

class ChangeAccountActivity : SlideBaseActivity() {

    var accountListAdapter: AccountListAdapter? = null
    var currentAccount = arrayListOf<AccountInfo>()
    fun init() {
        // Entry 0 receives the current user's thumbnail, so accountInfos must hold at least one
        // element or this indexing throws.
        AccountManager.getInstance().accountInfos[0].headUrl = UserManager.getInstance().userMe.headImgThumb
        currentAccount.clear()
        val accouns = arrayListOf<AccountInfo>()
        val accountInfos = AccountManager.getInstance().accountInfos
        // accounts without a saved password are not offered for switching
        accountInfos.forEach {
           Log.i("lwxcout", "" + it)
            // An account is left out when savePwdTag is 0 or pwd is null or empty; an account with
            // tag 1 and pwd "" is still excluded.
            if (it.savePwdTag == 0 || it.pwd.isNullOrEmpty()) {
                accouns.add(it)
            }
        }
        currentAccount.addAll(accountInfos)
        if (accouns.isNotEmpty())
            // removeAll drops every element equal to one in accouns, so AccountInfo's equality
            // decides which entries disappear.
            currentAccount.removeAll(accouns)

        this.findViewById<TextView>(ViewIds.back).setOnClickListener {
            finish()
        }
        this@ChangeAccountActivity.findViewById<TextView>(ViewIds.manager).setOnClickListener {
            // Each tap swaps the label between the edit and complete strings, and setDelete is
            // called on every tap whichever way the label flips.
            if (this@ChangeAccountActivity.findViewById<TextView>(ViewIds.manager).text == getString(StringRes.emoticon_add_edit)) {
                this@ChangeAccountActivity.findViewById<TextView>(ViewIds.manager).text = getString(StringRes.complete)
            }else {
                this@ChangeAccountActivity.findViewById<TextView>(ViewIds.manager).text = getString(StringRes.emoticon_add_edit)
            }
            accountListAdapter?.setDelete()
        }
        // The default-constructed entry is appended after the filtered accounts, so the list
        // always ends with it.
        currentAccount.add( AccountInfo())
        accountListAdapter = AccountListAdapter(this, currentAccount)
        val recyclerView = findViewById<RecyclerView>(ViewIds.list)
        recyclerView.adapter = accountListAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_change_account)
        init()


        doAsync {
            //content://media/外部
            val EXTERNAL_CONTENT_URI: Uri = MediaStore.Files.getContentUri("external")
            // The selection matches rows whose DATA column equals the single argument; delete runs
            // inside doAsync, off the main thread, and its returned row count is logged.
            val SELECTION = MediaStore.Images.Media.DATA + "=?"

            //删除
            val filter = FileUtil.getNewBackupFilePath()
            val selectionArgs = arrayOf(filter)
            val numImagesRemoved = AppContextHolder.get().contentResolver.delete(EXTERNAL_CONTENT_URI, SELECTION, selectionArgs);
            Log.i("lwxdelet1", "numImagesRemoved is $numImagesRemoved")
        }
    }

    fun showDeleteDialog(selectPos:Int, accountInfo: AccountInfo) {
        getIBaseActivity().showAlertDialog(getString(StringRes.account_delete_dialog), View.OnClickListener {
            AccountManager.getInstance().deleteAccount(accountInfo)
            // The item is removed from the shared list before the adapter is notified, so the
            // adapter sees the new size. With 5 entries and selectPos 1, the size becomes 4 and
            // positions 1 to 3 are rebound.
            currentAccount.removeAt(selectPos)
            accountListAdapter?.notifyItemRemoved(selectPos)
            accountListAdapter?.notifyItemRangeChanged(selectPos,currentAccount.size - selectPos)
            getIBaseActivity().dismissAlertDialog()
            // deleting the logged-in account logs out
            if (UserManager.getInstance().userMe.name == accountInfo.unitId) {
                AkeyChatUtils.securityExit(this,getIBaseActivity(),getString(StringRes.settings_exit_btn),false,null)
            }
        }, View.OnClickListener() { view ->
            getIBaseActivity().dismissAlertDialog()
        })
    }
}
