/*
 * Shows a list of complaint records, each row laid out by its type: type 0 is a status header
 * (handled with a result, or withdrawn), type 1 is the main complaint with the reported user's or
 * group's avatar, name and time, and any other type is an added note with its time. Every row that
 * is not type 0 also shows the action, the description and up to nine images. Each image goes
 * through dealImg. It names a cache file from the current username and the URL's MD5. When that
 * file is missing it downloads and decrypts the image on a background thread. It then gives the
 * path to AvatarManager on the UI thread.
 */
package ak.im.ui.adapter

import ak.im.module.ComplaintBean
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.AvatarManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.ComplaintDetailsActivity
import im.utils.FileUtil
import im.utils.HttpURLTools
import im.utils.Log
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import app.crypto.Md5Util
import app.util.ViewUtils.gone
import app.util.ViewUtils.visible
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import w.CipherUtil

/**
 * content gives the strings and the inflater context, and list is read by position on each bind,
 * so any change the owner makes to list needs a matching notify call.
 */
class ComplaintListAdapter(private val content: ComplaintDetailsActivity, private val list: ArrayList<ComplaintBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val TAG = "ComplaintListAdapter"


    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The cache name is username + "_" + MD5(url) + ".jpg" under the global cache path, so user
     * "u1" and a URL hashing to h give "u1_h.jpg", and the same URL gets separate files for
     * different accounts.
     */
    fun dealImg(url:String,view:ImageView){
        val htmlName = Md5Util.MD5Encode(url)
        var userName = AccountManager.getInstance().getUsername()
        val resizeAndSaveName = userName + "_" + htmlName+".jpg"
        val htmlPath = FileUtil.getGlobalCachePath()+resizeAndSaveName
        val file = File(htmlPath)

        // The tag is set before either branch, so the view always carries the path from its latest
        // bind.
        view.tag=htmlPath

        // A file of 10 bytes or fewer counts as missing and is fetched again.
        if (file.exists() && file.length() > 10) {
            AvatarManager.getInstance().displayImageForComplaint(htmlPath, view)
            return
        }

        doAsync {
            var fos :FileOutputStream? = null
            // The fetch runs on the doAsync worker, so neither the bind nor the UI thread waits
            // for the download.
            val html = HttpURLTools.getBytesFromOkHttpsUrl(url, 10 * 60 * 1000, null, "", "")
            try {
                try {
                    val htmlFile = File(htmlPath)
                    // The file is opened, which truncates it, before decryption, so a failed
                    // decryption can leave it empty; an empty file fails the > 10 check and is
                    // fetched again on the next bind.
                    fos =FileOutputStream(htmlFile)

                    // The downloaded bytes are decrypted with the key from getComplaintKey, after
                    // Base64-decoding it, and the result is written to the cache file.
                    val aa = CipherUtil.ecbModeDecryption(html, Base64.decode(AccountManager.getInstance().getComplaintKey(), Base64.DEFAULT))
                    fos.write(aa, 0, aa.size)
                } finally {
                    // An error on close is swallowed so it cannot replace the outcome of the
                    // write.
                    try {
                        fos?.close()
                    }catch (ei:IOException){
                    }
                }
            }catch (e: Throwable){
                // Any Throwable from opening, decrypting or writing is only logged with its URL,
                // so the display step below still runs.
                Log.e(TAG,"ecbModeDecryption failed ${e.message} ,url is ${url}")
                e.printStackTrace()
            }



            // A missing file is logged as length 0.
            val size = if (File(htmlPath).exists() ) File(htmlPath).length() else 0L
            Log.i(TAG,"ecbModeDecryption finish ,$htmlPath length is ${size}")

            uiThread {

                // This runs whether or not the decryption succeeded, using the path captured when
                // dealImg was called.
                AvatarManager.getInstance().displayImageForComplaint(htmlPath, view)
            }

        }

    }

    /**
     * Every bind first resets visibility to the defaults, because holders are reused and would
     * otherwise keep the previous row's layout.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val complaintBean = list[position]
        with((holder as ComplaintViewHolder)) {
            gone(topLayout)
            visible(contentLayout)
            visible(divider)
            gone(one)
            if (complaintBean.type == 0) {
                gone(divider)
                visible(topLayout)
                gone(contentLayout)
                val status = complaintBean.status
                // Status is matched against the enum constant names; any other status leaves the
                // icon and the result text as they were.
                if (status == Akeychat.ComplainStatus.handled.name) {
                    visible(icon)
                    resulView.text = content.getString(StringRes.comlaint_list_12) + "：" + complaintBean.result
                } else if (status == Akeychat.ComplainStatus.canceled.name) {
                    gone(icon)
                    resulView.text = content.getString(StringRes.lng_complain_item_already_withdraw)
                }
            } else {
                if (complaintBean.type == 1) {

                    one.text = content.getString(StringRes.lng_complain_info_main)
                    visible(two)
                    gone(three)
                    visible(four)
                    visible(five)
                    var name : String?
                    if(complaintBean.isUser) {  //是否是单聊

                        AvatarManager.getInstance().displayUserAvatar(complaintBean.userName, head)
                        val user = UserManager.getInstance().getUserByNameFromLoacl(complaintBean.userName)
                       name = user.nickName
                    }else{

                        val group = GroupManager.getInstance().getGroupBySimpleName(complaintBean.userName)
                        // A group not found locally gives an empty avatar URL and a null name, so
                        // the name falls back to userName below.
                        AvatarManager.getInstance().displayGroupAvatar(group?.avatarUrl ?: "", head)
                         name = group?.nickName
                    }

                    // A null or empty nickname shows the raw userName instead.
                    this.name.text = if ( name.isNullOrEmpty()) complaintBean.userName else name
                    timeView.text = complaintBean.time
                } else {
                    one.text = content.getString(StringRes.lng_complain_info_add) + ":"
                    gone(two)
                    visible(three)
                    visible(four)
                    gone(five)
                    visible(six)
                    addTimeView.text = complaintBean.time
                }
                Log.debug(TAG, "complaintBean.type is ${complaintBean.type}")
                // Only type 2 makes one visible again; type 1 sets its text but leaves it hidden
                // from the reset above.
                if (complaintBean.type == 2) {
                    visible(one)
                }
                typeView.text = complaintBean.action
                reasonView.text = complaintBean.description
                // This overrides the visible(six) in the note branch, so an empty description
                // hides six for every type.
                if (complaintBean.description.isEmpty()) {
                    gone(six)
                } else {
                    visible(six)
                }

                val imgs = arrayOf(image1, image2, image3, image4, image5, image6, image7, image8, image9)

                Log.i(TAG, "complaintBean.imgList.size is ${complaintBean.imgList.size},type is ${complaintBean.type}")

                // The first imgList.size slots are shown and the rest hidden. For example, 3 URLs
                // show image1 to image3 and hide image4 to image9; URLs past the ninth are never
                // shown.
                for (index in 0 until 9) {
                    Log.debug(TAG, "index is $index,img is ${imgs[index].id}")
                    if (complaintBean.imgList.size > index) {

                        visible(imgs[index])
                        Log.debug(TAG, "${complaintBean.imgList[index]}")


                        dealImg(complaintBean.imgList.get(index),imgs[index])

                    } else {
                        gone(imgs[index])
                    }
                }
            }
        }
    }

    /**
     * Every row uses the same layout, which matches getItemViewType always returning 0.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(content).inflate(LayoutRes.complaint_adapter_layout, parent, false)
        return ComplaintViewHolder(view)
    }

    /**
     * The views are looked up once for each inflated row and reused on every bind.
     */
    inner class ComplaintViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val one: TextView = itemView.findViewById(ViewIds.one)
        val two: LinearLayout = itemView.findViewById(ViewIds.two)
        val three: LinearLayout = itemView.findViewById(ViewIds.three)
        val four: LinearLayout = itemView.findViewById(ViewIds.four)
        val five: LinearLayout = itemView.findViewById(ViewIds.five)
        val six: LinearLayout = itemView.findViewById(ViewIds.six)
        val seven: LinearLayout = itemView.findViewById(ViewIds.seven)
        val head: ImageView = itemView.findViewById(ViewIds.head_img)
        val name: TextView = itemView.findViewById(ViewIds.name)
        val addTimeView: TextView = itemView.findViewById(ViewIds.add_time)
        val typeView: TextView = itemView.findViewById(ViewIds.type)
        val timeView: TextView = itemView.findViewById(ViewIds.time)
        val reasonView: TextView = itemView.findViewById(ViewIds.reason)
        val image1: ImageView = itemView.findViewById(ViewIds.img1)
        val image2: ImageView= itemView.findViewById(ViewIds.img2)
        val image3: ImageView = itemView.findViewById(ViewIds.img3)
        val image4: ImageView = itemView.findViewById(ViewIds.img4)
        val image5: ImageView = itemView.findViewById(ViewIds.img5)
        val image6: ImageView = itemView.findViewById(ViewIds.img6)
        val image7: ImageView = itemView.findViewById(ViewIds.img7)
        val image8: ImageView = itemView.findViewById(ViewIds.img8)
        val image9: ImageView = itemView.findViewById(ViewIds.img9)
        val icon: ImageView = itemView.findViewById(ViewIds.icon)
        val resulView: TextView = itemView.findViewById(ViewIds.result)
        val topLayout: LinearLayout = itemView.findViewById(ViewIds.top_layout)
        val contentLayout: LinearLayout = itemView.findViewById(ViewIds.content_layout)
        val divider: View = itemView.findViewById(ViewIds.divider)
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

}
