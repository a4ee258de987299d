/*
 * Shows the current user's name and avatar next to a QR code built from a box URL, lets the user
 * save the rendered card as a PNG, and opens a purchase URL through a browser chooser. onCreate
 * sets the layout and then runs init, which wires the clicks and fills the bitmap field.
 * saveInviteCode proceeds only when that field is non-null, and it captures the code_bg layout
 * rather than the QR bitmap alone. onDestroy clears the image, and any restored instance closes at
 * once.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.UserManager
import im.utils.AkeyChatUtils
import im.utils.MediaTypeUtils as FileTypeUtils
import im.utils.FileUtil
import im.utils.QrCodeUtils
import im.utils.DateUtils as TimeUtils
import ak.view.CircleImageView
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.crypto.Md5Util
import com.bumptech.glide.Glide
import app.ids.DrawableRes
import app.ids.LayoutRes
import ids.StringRes
import app.ids.ViewIds
import com.bumptech.glide.request.RequestOptions
import java.io.File

class BoxInviteCodeActivity : SwipeBackActivity() {
    /**
     * Set by init from the encoded box URL; saveInviteCode only checks it is non-null before
     * capturing the layout, and onDestroy drops it.
     */
    var bitmap: Bitmap? = null


    /**
     * Renders the view at its current laid-out size, so it must run after layout; a zero width or
     * height makes createBitmap throw, which the catch in saveInviteCode reports as a failed save.
     */
    private fun drawViewToBitmap(v: View): Bitmap {
        //1.这里获取 View 要显示的宽和高.
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        //2.产生一个同等大小的 Bitmap
        val c = Canvas(bmp)
        //3.利用 Bitmap 生成画布
        val backgroud = v.background
        // The background is painted first and the view's own content on top; the view must have a
        // background drawable for this call to succeed.
        backgroud.draw(c)
        v.draw(c)
        return bmp
    }

    private fun closeActivity(view: View) {
        finish()
    }

    private fun onSaveClick(view: View) {
        saveInviteCode()
    }

    private fun onBuyClick(realUrl: String, view: View) {
        go(realUrl)
    }

    private fun init() {
        val userMe = UserManager.getInstance().userMe
        // If the back title view is not found, no listener is attached.
        findViewById<TextView>(ViewIds.tv_title_back)?.setOnClickListener {
            closeActivity(it)
        }
        findViewById<TextView>(ViewIds.my_name).text = userMe.nickName
        // The default avatar is male unless gender is exactly "Female"; it is used only as Glide's
        // error image, so an empty thumbnail URL leaves the avatar view untouched.
        var defid = DrawableRes.ic_default_male
        val mImgurl = userMe.headImgThumb

        if ("Female" == userMe.gender) {
            defid = DrawableRes.ic_default_female
        }
        if (!TextUtils.isEmpty(mImgurl)) {
            val mImageurl = AkeyChatUtils.getDownloadUrl(mImgurl)
            val options = RequestOptions()
            options.error(defid)
            Glide.with(this).asBitmap().load(mImageurl).apply(options).into(findViewById<CircleImageView>(ViewIds.avatar_img))
        }
        // Both URLs share m5MBase and the server's enterpriseId; with base B and id E this gives
        // "B/app/liveqr?boxid=E&from=3", which goes into the QR code, while realUrl is opened by
        // the buy button.
        val boxUrl: String = AccountManager.getInstance().m5MBase + "/app/liveqr?boxid=" + AccountManager.getInstance().server.enterpriseId + "&from=3"
        val realUrl: String = AccountManager.getInstance().m5MBase + "/app/mallBoxPurchase?boxid=" + AccountManager.getInstance().server.enterpriseId + "&from=2"
        bitmap = QrCodeUtils.encodeAsBitmapT(boxUrl, null)
        findViewById<ImageView>(ViewIds.code_img).setImageBitmap(bitmap)

        findViewById<TextView>(ViewIds.save_phone).setOnClickListener {
            onSaveClick(it)
        }
        findViewById<TextView>(ViewIds.buy_boxtalk).setOnClickListener {
            onBuyClick(realUrl, it)
        }

    }


    /**
     * 保存图片
     */
    private fun saveInviteCode() {

        // Any exception from drawing, creating the directory or writing the file is logged and
        // turned into the failure toast.
        try {
            if (bitmap != null) {
                // 创建对应大小的bitmap
                val bm = drawViewToBitmap(findViewById<RelativeLayout>(ViewIds.code_bg))

                val savepath = FileUtil.getSaveAttachImagePath();
                val fd = File(savepath)
                if (!fd.exists()) {
                    fd.mkdirs()
                }
                // The name is the MD5 of the user name, then "-invitecode-", then a timestamp down
                // to seconds, so two saves within the same second produce the same path.
                val path = "$fd/" + Md5Util.MD5Encode(UserManager.getInstance().userMe.name) + "-invitecode-" + TimeUtils.getCurDateStr("yyyy-MM-dd-HH-mm-ss") + ".png";
                FileTypeUtils.saveImage(bm, path, false)
                // The media scan makes the new PNG visible to gallery apps.
                MediaScannerConnection.scanFile(context, arrayOf(path), null, null);
                getIBaseActivity().showToast(getString(StringRes.qr_code_saved_in_x));
            }

        } catch (e: Exception) {

            AkeyChatUtils.logException(e)
            getIBaseActivity().showToast(getString(StringRes.qr_code_save_fail));
        }
    }

    /**
     * Opens the URL with ACTION_VIEW through a chooser with an empty title; if no installed
     * activity can handle it, nothing happens.
     */
    fun go(url: String) {
        val intent = Intent();
        intent.action = Intent.ACTION_VIEW
        val content_url = Uri.parse(url);
        intent.data = content_url;
        if (intent.resolveActivity(packageManager) !== null) {
            startActivity(Intent.createChooser(intent, ""));
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature has to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Failures from inflation or init are printed and swallowed, so the screen stays open,
        // possibly half filled.
        try {
            setContentView(LayoutRes.box_invite_code_layout)
            init()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The bitmap is detached from the ImageView before the field is cleared.
        findViewById<ImageView>(ViewIds.code_img).setImageBitmap(null)
        if(null!=bitmap){
            bitmap = null
        }
    }

    /**
     * Whenever the system restores saved state, this screen closes instead of being rebuilt.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        finish()
    }

    companion object {

        val TAG = "BoxInviteCodeActivity"
    }
}
