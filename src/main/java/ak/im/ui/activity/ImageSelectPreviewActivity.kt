/*
 * Shows the photos named in the launching intent as a swipeable full-screen pager with a
 * horizontal strip of thumbnails below it, and returns the chosen files as the activity result.
 * The user ticks which photos to send and whether to send originals. The pager adapter and
 * SelectedPhotoAdapter share one photos list, and the PhotoModel.isChecked flags in that list hold
 * the selection. current and the adapter's selectedPosition both track the page on screen.
 * onCreate wires the listeners and then calls initData, which fills photos and creates the
 * adapters. On send, compressSelectedImages runs on an IO thread and its path list reaches
 * finishWithImages or onSendFailed on the main thread.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.PhotoModel
import ak.im.sdk.manager.AvatarManager
import ak.im.ui.view.PhotoPreview
import ak.im.ui.view.RoundImageView
import im.utils.AkeyChatUtils
import im.utils.BitmapFileUtils
import im.utils.MediaTypeUtils as FileTypeUtils
import im.utils.FileUtil
import im.utils.Log
import im.utils.LongUtils
import im.utils.ScreenUtils
import im.utils.StatusBarUtils
import app.event.PreviewResultEvent
import app.ext.gone
import app.ext.visible
import app.ids.ActionRes
import app.ids.ColorRes
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import top.zibin.luban.Luban

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView

import java.io.File

import org.greenrobot.eventbus.EventBus

class ImageSelectPreviewActivity : SwipeBackActivity(), View.OnClickListener, ViewPager.OnPageChangeListener,
        CompoundButton.OnCheckedChangeListener {

    companion object {
        private const val TAG: String = "ImageSelectPreviewActivity"
    }

    private var viewPager: ViewPager? = null
    private var headLayout: RelativeLayout? = null
    /**
     * Index of the page on screen; initData opens the pager at this value, and onPageSelected
     * keeps it in step with the pager.
     */
    var current: Int = 0
    /**
     * Whether the head and bottom bars are hidden; toggleTitleBar flips it on each page tap.
     */
    private var titlehidden: Boolean = false
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: SelectedPhotoAdapter? = null
    /**
     * The window's system UI flags and bar colours, captured in onCreate before any toggling, so
     * displayTitleAfterImageClick can restore them.
     */
    private var originalSystemUiVisibility: Int = 0
    private var originalNavigationBarColor: Int = 0
    private var originalStatusBarColor: Int = 0
    /**
     * The single list of photos read by both adapters; its order defines the page indexes and
     * thumbnail positions.
     */
    private var photos: ArrayList<PhotoModel> = ArrayList()

    private val pagerAdapter = object : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return photos.size
        }

        // Chooses a view by file type and shape. GIFs get a PhotoView loaded through
        // AvatarManager. Images narrower than the screen's ratio get a PhotoPreview. Everything
        // else, including images whose bounds can't be read, falls through to a
        // SubsamplingScaleImageView.
        override fun instantiateItem(container: ViewGroup, position: Int): View {
            val photoModel = photos[position]
            val filePath = photoModel.mFile.absolutePath
            var result: View

            if (FileTypeUtils.isGifImage(filePath)) {
                val photoView = PhotoView(container.context)
                result = photoView
                container.addView(result)
                AvatarManager.getInstance().displayImage(photoModel.mFile.absolutePath, ColorRes.image_loading, photoView)
                return result
            }
            try {
                val options = BitmapFactory.Options()
                // Only the bounds are decoded into options, so no pixel data is loaded just to
                // measure the file.
                options.inJustDecodeBounds = true
                val extra = BitmapFactory.decodeFile(filePath, options)
                if (extra == null) {
                    Log.e("xg", "通过options获取到的bitmap为空 ===")
                }
                val height = options.outHeight
                val width = options.outWidth
                val ratio = LongUtils.getRatioPixel(AKApplication.getTopActivity())
                // Compares width/height as a double against the screen ratio. For example, a
                // 1000x4000 image gives 0.25 and takes the PhotoPreview branch whenever the ratio
                // is above 0.25. A width of 0 skips this branch, and a height of 0 gives an
                // infinite quotient that is never below the ratio.
                if (width != 0 && width.toDouble() / height < ratio) {
                    val photoPreview = PhotoPreview(container.context)
                    container.addView(photoPreview)
                    photoPreview.displayImageByPath(filePath)
                    photoPreview.setOnClickListener(pageClickListener)
                    return photoPreview
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.e(TAG, "get img width failed,error is " + e.message)
            }
            // Default viewer, reached after the ratio check fails or after any exception while
            // measuring.
            val imageView = SubsamplingScaleImageView(container.context)
            result = imageView
            container.addView(result)
            Log.i(TAG, "instantiate item,file:$filePath")
            imageView.setImage(ImageSource.uri(filePath))
            imageView.setOnClickListener(pageClickListener)
            FileTypeUtils.configScaledImageView(imageView)
            return result
        }

        // Each page is its own key object because instantiateItem returns the view itself.
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }
    }

    /**
     * Tapping a page shows or hides the head and bottom bars.
     */
    private val pageClickListener = View.OnClickListener {
        toggleTitleBar(it)
    }

    var mPurpose: String? = ""
    var videos: ArrayList<String> = java.util.ArrayList()
    var videoThumbs: ArrayList<String> = java.util.ArrayList()
    var uris: ArrayList<Uri> = ArrayList()

    /**
     * Reads the paths, URIs, videos, original flag and purpose from the intent and builds one
     * checked PhotoModel per path. It then binds both adapters and the initial labels. At least
     * one photo is required, since photos[0] is read for the size label.
     */
    private fun initData() {
        val dataList = intent.getStringArrayListExtra("photodata")
                ?: emptyList<String>()

        uris = intent.getParcelableArrayListExtra<Uri>("photodata_uri") ?: kotlin.collections.ArrayList()

        if (intent.getStringArrayListExtra("videodata") != null) {
            videos.addAll(intent.getStringArrayListExtra("videodata") ?: emptyList())
            videoThumbs.addAll(intent.getStringArrayListExtra("videothumbdata") ?: emptyList())
        }
        val isOriginal = intent.getBooleanExtra("is_original", false)
        for (dataUrl in dataList) {
            val photoModel = PhotoModel(dataUrl, true)
            val file = File(dataUrl)
            photoModel.imageName = file.name
            // Integer division truncates, so a 1500-byte file shows as 1 KB and anything under
            // 1024 bytes shows as 0.
            photoModel.imageSize = file.length() / 1024 // KB为单位
            photoModel.mFile = file
            photos.add(photoModel)
        }
        mPurpose = intent.getStringExtra("purpose")
        // Runs after photos is filled, so the originalBtn listener can apply setSource to every
        // photo if this changes the box.
        findViewById<CheckBox>(ViewIds.originalBtn).isChecked = isOriginal //根据传进来的变量进行赋值
        // adapter is still null at this point, so the selectedIV listener's adapter?.let block
        // does nothing here.
        findViewById<CheckBox>(ViewIds.selectedIV).isChecked = true
        findViewById<TextView>(ViewIds.tv_title_back).text = "1" + "/" + photos.size
        adapter = SelectedPhotoAdapter(photos)
        // tapping a thumbnail jumps the pager to that photo
        adapter?.itemClickListener = View.OnClickListener {
            // The tag set in onBindViewHolder identifies the photo. Setting currentItem fires
            // onPageSelected, whose second notifySelectedPositionChanged call is then a no-op
            // because the position already matches.
            val index = photos.indexOf(it.tag as PhotoModel)
            adapter?.notifySelectedPositionChanged(index)
            viewPager?.currentItem = index
        }
        layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(ViewIds.selectedRV).layoutManager = layoutManager
        findViewById<RecyclerView>(ViewIds.selectedRV).adapter = adapter
        val size = String.format(resources.getString(StringRes.original_image_size),
                photos[0].imageSize)

        findViewById<CheckBox>(ViewIds.originalBtn)?.text = size
        viewPager?.adapter = pagerAdapter
        viewPager?.currentItem = current
        updateSendButton()
        if (ActionRes.ENSURE_PURPOSE == mPurpose) {
            findViewById<CheckBox>(ViewIds.originalBtn).gone()
        }
    }

    /**
     * Builds the list of file paths to return for the checked photos, skipping entries that are
     * video thumbnails. Without originals, GIFs are copied to the cache under a "gif_" prefix and
     * other images are compressed with Luban and copied under "small_". With originals, source
     * paths are kept and their indexes in photoList are recorded for URI lookup.
     */
    private fun compressSelectedImages(photoList: ArrayList<PhotoModel>): ArrayList<String> {
        val list = ArrayList<String>()
        val uriIndexes = ArrayList<Int>()
        for ((photoIndex, photo) in photoList.withIndex()) {
            if (videoThumbs.contains(photo.originalPath)) {
                continue
            }
            if (photo.isChecked) {
                if (!findViewById<CheckBox>(ViewIds.originalBtn).isChecked) {
                    val isGif = FileTypeUtils.isGifImage(photo.originalPath)
                    try {
                        if (isGif) {
                            val cachePath = FileUtil.getGlobalCachePath() + "gif_" + photo.mFile.name
                            FileUtil.copyFile(photo.mFile, cachePath)
                            list.add(cachePath)
                        } else {
                            val cachePath = FileUtil.getGlobalCachePath() + "small_" + photo.mFile.name
                            FileUtil.copyFile(Luban.with(this)[photo.mFile.absolutePath], cachePath)
                            list.add(cachePath)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Rethrown so the Flowable in onClick ends with an error and reaches
                        // onSendFailed.
                        throw e
                    }
                } else {
                    list.add(photo.originalPath)
                    // Example: with photoList [videoThumb, p1 checked, p2 unchecked, p3 checked],
                    // list becomes [p1, p3] and uriIndexes becomes [1, 3].
                    uriIndexes.add(photoIndex)
                    AkeyChatUtils.generateAKImageThumb(photo.originalPath)
                }
            }
        }

        // Originals on SDK Q or lower are returned as their source paths without a second pass.
        if (findViewById<CheckBox>(ViewIds.originalBtn).isChecked && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return list
        }
        val cachedPaths = java.util.ArrayList<String>()
        // Second pass: maps each path to the cache path made from its file name and reuses that
        // cache file if it already exists. For example, a compressed entry ".../small_a.jpg" maps
        // to itself and is reused as is.
        list.forEachIndexed { index, s ->
            val fileCachePath = FileUtil.getGlobalCachePath() + File(s).name
            Log.i(TAG, "file path is" + fileCachePath + ",is " + FileUtil.isFileExist(fileCachePath))
            if (FileUtil.isFileExist(fileCachePath)) {
                cachedPaths.add(fileCachePath)
            } else {
                if (!findViewById<CheckBox>(ViewIds.originalBtn).isChecked) {
                    // Compresses into the cache when the file isn't there yet.
                    BitmapFileUtils.compress(s, 1.0, 1.0, fileCachePath)
                } else {
                    // The uri is taken by the photo's index in photoList. Without a uri at
                    // that index, the source path is kept unchanged.
                    if (uris.size != 0 && uris.size > uriIndexes[index]) {
                        // Copies the original's bytes into the cache through the content resolver.
                        FileUtil.copyFile(contentResolver.openInputStream(uris[uriIndexes[index]]), fileCachePath)
                    } else {
                        cachedPaths.add(s)
                        return@forEachIndexed
                    }
                }
                Log.i(TAG, "file is ${FileUtil.isFileExist(fileCachePath)}")
                cachedPaths.add(fileCachePath)
            }
        }
        list.clear()
        list.addAll(cachedPaths)
        return list
    }

    /**
     * Returns the image paths, and the video paths and thumbnails when any were passed in, as
     * RESULT_OK, then closes the activity.
     */
    private fun finishWithImages(list: java.util.ArrayList<String>) {
        iBaseActivity.dismissPGDialog()
        val intent = Intent()
        intent.putStringArrayListExtra("imageUrl", list)
        if (videos.size > 0) {
            intent.putStringArrayListExtra("videoUrl", videos)
            intent.putStringArrayListExtra("videoThumbUrl", videoThumbs)
        }
        this.setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Only hides the progress dialog and logs; the activity stays open so the user can try again.
     */
    private fun onSendFailed(e: Throwable) {
        iBaseActivity.dismissPGDialog()
        Log.i(TAG, "send image failed,reason is " + e.message)
        e.printStackTrace()
    }

    /**
     * Applies the selectedIV state to the thumbnail at the adapter's selectedPosition. The strip
     * is hidden when nothing is checked.
     */
    private fun onSelectedCheckChanged(button: CompoundButton, checked: Boolean) {
        adapter?.let {
            it.notifyCurrentItemSelectedStatusIsChanged(checked)
            if (it.selectedCount > 0) {
                findViewById<RecyclerView>(ViewIds.selectedRV).visible()
            } else {
                findViewById<RecyclerView>(ViewIds.selectedRV).gone()
            }
            updateSendButton()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.tv_title_back -> {
                // Sends the photos list with its current isChecked flags back over EventBus before
                // closing.
                val event = PreviewResultEvent(photos)
                org.greenrobot.eventbus.EventBus.getDefault().post(event)
                this.finish()
            }
            ViewIds.sendBtn -> {
                // 添加表情直接返回，不做图片处理
                if ("add_emoticon" == mPurpose) {
                    val intent = Intent()
                    intent.putExtra("add_emoticon", mPurpose)
                    this.setResult(Activity.RESULT_OK, intent)
                    finish()
                    return
                }

                ScreenUtils.cancelAutoSize(this)
                iBaseActivity.showPGDialog(StringRes.please_wait)
                // Compression runs on the IO scheduler and the result is handled on the main
                // thread. bindAutoDispose ties the subscription to this activity's lifecycle.
                Flowable.just(photos).map {
                    compressSelectedImages(it)
                }.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(this.bindAutoDispose())
                        .subscribe(::finishWithImages, ::onSendFailed)
            }
        }
    }

    /**
     * The bars are hidden on the first tap. The next tap shows them again with the UI flags and
     * colours saved in onCreate.
     */
    private fun toggleTitleBar(view: View) {
        if (!titlehidden) {
            AkeyChatUtils.hideTitleAfterImageClick(headLayout!!, findViewById<LinearLayout>(ViewIds.bottomLayout), this)
            titlehidden = true
        } else {
            AkeyChatUtils.displayTitleAfterImageClick(headLayout!!, findViewById<LinearLayout>(ViewIds.bottomLayout),
                    this, originalSystemUiVisibility, originalNavigationBarColor, originalStatusBarColor)
            titlehidden = false
        }
    }

    /**
     * For the add_emoticon and ENSURE purposes it only sets the ensure label. Otherwise it enables
     * sending only when at least one photo is checked and shows the count, e.g. "2/5". It needs
     * adapter to be set.
     */
    private fun updateSendButton() {

        if ("add_emoticon" == mPurpose || ActionRes.ENSURE_PURPOSE == mPurpose) {
            findViewById<Button>(ViewIds.sendBtn).text = getString(StringRes.ensure)
        } else {
            findViewById<Button>(ViewIds.sendBtn).isEnabled = adapter!!.selectedCount > 0
            findViewById<Button>(ViewIds.sendBtn).text = getString(StringRes.send_x, "" + adapter!!.selectedCount +
                    "/" + photos.size)
        }
    }

    /**
     * Refreshes the title counter, the selected box and the size label from photos[current], so
     * current must already be updated.
     */
    private fun updatePageInfo() {
        findViewById<TextView>(ViewIds.tv_title_back).text = getString(StringRes.image_select_cursor, current + 1, photos.size)
        findViewById<CheckBox>(ViewIds.selectedIV).isChecked = photos[current].isChecked
        val size = String.format(resources.getString(StringRes.original_image_size),
                photos[current].imageSize)
        findViewById<CheckBox>(ViewIds.originalBtn).text = size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        doNotRefreshTitle = true
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_image_selected_preview)
        val pickPhotoTitle = findViewById<View>(ViewIds.fakeBar)
        // The fake bar is sized to the status bar height so the head layout sits below it in
        // full-screen mode.
        pickPhotoTitle.layoutParams.height = StatusBarUtils.getStatusBarHeight(this)
        headLayout = findViewById<View>(ViewIds.main_head) as RelativeLayout
        viewPager = findViewById<View>(ViewIds.viewpager_image_seleted) as ViewPager
        findViewById<TextView>(ViewIds.tv_title_back).setOnClickListener(this)
        findViewById<Button>(ViewIds.sendBtn)?.setOnClickListener(this)
        viewPager!!.addOnPageChangeListener(this)
        findViewById<CheckBox>(ViewIds.selectedIV)?.setOnCheckedChangeListener(this)
        findViewById<CheckBox>(ViewIds.originalBtn)?.setOnCheckedChangeListener(this)
        // A CompoundButton holds one listener, so this lambda replaces the one set two lines
        // above, and toggling selectedIV runs onSelectedCheckChanged.
        findViewById<CheckBox>(ViewIds.selectedIV).setOnCheckedChangeListener { buttonView, isChecked ->
            onSelectedCheckChanged(buttonView, isChecked)
        }
        // Captured before initData and any toggling, so these are the window's starting values.
        originalSystemUiVisibility = window.decorView.systemUiVisibility
        originalNavigationBarColor = window.navigationBarColor
        originalStatusBarColor = window.statusBarColor
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides a progress dialog that may still be showing if the activity is destroyed during a
        // send.
        iBaseActivity.dismissPGDialog()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Posts the current selection before the default back handling runs.
            KeyEvent.KEYCODE_BACK -> {
                val pe = PreviewResultEvent(photos)
                org.greenrobot.eventbus.EventBus.getDefault().post(pe)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Syncs current, the highlighted thumbnail and the labels with the new page. It scrolls the
     * strip only when the page lies at or beyond the fully visible range. For example, with fp=2
     * and lp=5, position 3 leaves the strip alone while 6 scrolls. When no item is fully visible
     * both values are -1, so any position scrolls.
     */
    override fun onPageSelected(position: Int) {
        current = position
        updateSendButton()
        adapter?.notifySelectedPositionChanged(position)
        updatePageInfo()
        val layoutManager = this.layoutManager ?: return
        val fp = layoutManager.findFirstCompletelyVisibleItemPosition()
        val lp = layoutManager.findLastCompletelyVisibleItemPosition()
        Log.i(TAG, "check fp:$fp,lp:$lp,cp:$position")

        if (position <= fp) {
            layoutManager.scrollToPosition(position)
        } else if (position >= lp) {
            layoutManager.scrollToPosition(position)
        }
    }

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img = itemView.findViewById<RoundImageView>(ViewIds.iv)
        val tv = itemView.findViewById<TextView>(ViewIds.tv)
    }

    /**
     * Changes to originalBtn apply its state to every photo through setSource. Changes to
     * selectedIV, when routed here, store the new state on the current photo and refresh the send
     * button.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == ViewIds.selectedIV) {
            val photoModel = photos[current]
            photoModel.isChecked = findViewById<CheckBox>(ViewIds.selectedIV).isChecked
            val sendBtn = findViewById<Button>(ViewIds.sendBtn)
            sendBtn?.isEnabled = countCheckedPhotos() > 0
            updateSendButton()
        }
        if (buttonView.id == ViewIds.originalBtn) {
            photos.forEach {
                it.setSource(findViewById<CheckBox>(ViewIds.originalBtn).isChecked)
            }

        }
    }

    private fun countCheckedPhotos(): Int {
        return photos.count {
            it.isChecked
        }
    }

    /**
     * Adapter for the thumbnail strip. It holds the same list instance as the activity, so changes
     * to isChecked made here are seen by the pager and by compressSelectedImages.
     */
    class SelectedPhotoAdapter(private val photoList: ArrayList<PhotoModel>) : RecyclerView.Adapter<PhotoViewHolder>() {
        /**
         * Thumbnail that gets the border; the activity keeps it in step with the pager page.
         */
        private var selectedPosition = 0
        var itemClickListener: View.OnClickListener? = null
        override fun getItemCount(): Int = photoList.size

        /**
         * Recounted on every read by scanning the whole list.
         */
        val selectedCount: Int
            get() {
                var result = 0
                photoList.forEach {
                    if (it.isChecked) {
                        result++
                    }
                }
                return result
            }

        /**
         * Applies to the bordered item, not to a passed index, so selectedPosition must match the
         * page on screen.
         */
        fun notifyCurrentItemSelectedStatusIsChanged(checked: Boolean) {
            photoList[selectedPosition].isChecked = checked
            notifyItemRangeChanged(selectedPosition, 1)
        }

        /**
         * Leaves only info checked. It unchecks each other checked item it meets and returns early
         * on reaching info if info is already checked. For example, with [A checked, B checked, C]
         * and info B, A is unchecked and B stays checked. With info C, A and B are unchecked and
         * then C is checked.
         */
        fun notifyItemChanged(info: PhotoModel) {
            var i = 0
            photoList.forEach {
                if (it.isChecked) {
                    if (it != info) {
                        it.isChecked = false
                        notifyItemRangeChanged(i, 1)
                    } else {
                        return
                    }
                }
                i++
            }

            info.isChecked = true
            notifyItemRangeChanged(photoList.indexOf(info), 1)
        }

        /**
         * Redraws both the old and the new item so the border moves; passing the current position
         * does nothing.
         */
        fun notifySelectedPositionChanged(position: Int) {
            val lp = selectedPosition
            if (position != lp) {
                selectedPosition = position
                notifyItemRangeChanged(lp, 1)
                notifyItemRangeChanged(selectedPosition, 1)
            }
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, i: Int) {
            holder.itemView.setOnClickListener(itemClickListener)
            val photoModel = photoList[i]
            val borderExist = selectedPosition == i
            // Unchecked photos are drawn at 30% opacity and checked ones fully opaque.
            val alpha = (if (photoModel.isChecked) 1.0 else 0.3).toFloat()
            holder.img.setMBorderExist(borderExist)
            holder.img.setContentAlpha(alpha)
            // The tag lets the shared click listener find this photo's index with indexOf.
            holder.itemView.tag = photoModel
            AvatarManager.getInstance().displayImage(photoModel.mFile.absolutePath, ColorRes.image_loading, holder.img)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutRes.rv_selected_img_item, parent, false)
            return PhotoViewHolder(view)
        }
    }
}
