/*
 * Drives the voice-recording popup over the chat screen as a RecordAudioView. The constructor
 * finds the popup in the activity, and init binds its child views, so that layout must already be
 * inflated. A caller stores elapsed and remaining seconds through setTime and then calls
 * refreshView with a state code that picks the visible children, the hint text and the background.
 * Microphone levels feed the animation view, and refreshRecordingImage swaps the image on the
 * record button.
 */
package approval

import ak.im.ui.activity.IBaseActivity
import ak.im.ui.view.FaceRelativeLayout
import ak.im.ui.view.RecordingAudioAnimView
import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ids.ColorRes
import app.ids.DrawableRes
import app.ids.StringRes
import app.ids.ViewIds
import app.view.RecordAudioView
import app.util.ViewUtils

class RecordPopupPresenter(iBase: IBaseActivity) :RecordAudioView{
    companion object

    var iBaseActivity: IBaseActivity = iBase
    /**
     * Looked up in the activity at construction; init then assigns the same view again.
     */
    private var recordView:View= iBase.activity.findViewById(ViewIds.rcChat_popup)
    private lateinit var timeView: TextView
    private lateinit var statusView: ImageView
    private lateinit var recordImageView:ImageView
    private lateinit var animView: RecordingAudioAnimView
    private lateinit var hintView: TextView
    /**
     * Both are changed only by setTime, so refreshView shows whatever values were last stored.
     */
    private var seconds=0
    private var remainSeconds=5
    private lateinit var backLayout: View

    init {
        init(recordView)
    }

    @SuppressLint("SetTextI18n")
    override fun refreshView(state: Int) {
        // The drawable is restored on every refresh, so the cancel colour set in state 2 does not
        // carry over to other states.
        backLayout.background=iBaseActivity.context.getDrawable(DrawableRes.bg_record_audio)
        if(state==1){
            // recording: show elapsed time
            recordView.isEnabled = true
            // Example: 7 seconds shows "00:07", 42 shows "00:42" and 75 shows "01:15".
            if (seconds < 60) {
                if (seconds < 10)
                    timeView.text = "00:0$seconds"
                else
                    timeView.text = "00:$seconds"
            } else {
                if (seconds % 60 < 10)
                    timeView.text = "0" + seconds / 60 + ":0" + seconds % 60
                else
                    timeView.text = "0" + seconds / 60 + ":" + seconds % 60
            }
            ViewUtils.visible(timeView)
            ViewUtils.visible(animView)
            ViewUtils.gone(statusView)

            hintView.setText(StringRes.cancel_send_by_swiping_up)
        } else if(state==2){
            // finger moved away: releasing cancels sending
            recordView.isEnabled = false
            ViewUtils.gone(animView)
            ViewUtils.gone(timeView)
            statusView.setImageResource(DrawableRes.ic_record_cancel)
            ViewUtils.visible(statusView)
            hintView.setText(StringRes.cancel_send_by_loosening_finger)

            backLayout.setBackgroundColor(iBaseActivity.getColor(ColorRes.cancel_read))
        } else if(state==3){
            // recording too short
            recordView.isEnabled = true
            ViewUtils.gone(timeView)
            statusView.setImageResource(DrawableRes.ic_too_short)
            ViewUtils.gone(animView)
            ViewUtils.visible(statusView)
            hintView.setText(StringRes.speaking_too_short)
        } else if(state==4){
            // countdown of the remaining seconds
            timeView.text=timeView.context.getString(StringRes.time_remain_x_second,remainSeconds)
            ViewUtils.visible(timeView)
            recordView.isEnabled = true
            ViewUtils.visible(animView)
            ViewUtils.gone(statusView)
        }
    }

    override fun displayRecordPopView() {
        ViewUtils.visible(recordView)
    }

    override fun faceLayout(): FaceRelativeLayout {
        // The input layout is looked up on each call rather than cached.
        return iBaseActivity.activity.findViewById(ViewIds.chat_input_layout)
    }

    override fun getRecordView(): View {
        return recordView
    }

    override fun hideRecordPopView() {
        ViewUtils.gone(recordView)
    }

    override fun iBaseActivity(): IBaseActivity {
        return iBaseActivity
    }

    override fun init(recordView: View) {
        // Unlike the other views, the record image is found in the activity, not inside the popup.
        recordImageView=iBaseActivity.activity.findViewById(ViewIds.voice_record_img)
        this.recordView=recordView
        timeView=recordView.findViewById(ViewIds.tv_time)
        statusView=recordView.findViewById(ViewIds.iv_status)
        animView=recordView.findViewById(ViewIds.anim_view)
        hintView=recordView.findViewById(ViewIds.tv_hint)
        backLayout=recordView.findViewById(ViewIds.back_layout)
    }

    override fun levelChanged(level: Int) {
        animView.changeLevel(level)
    }

    override fun recordImage(): ImageView {
        return recordImageView
    }

    override fun refreshRecordingImage(resId: Int) {
        recordImageView.setImageResource(resId)
    }

    override fun setTime(remainSeconds: Int, speakSeconds: Int) {
        // Only stores the values; nothing changes on screen until refreshView is called.
        this.remainSeconds=remainSeconds
        this.seconds=speakSeconds
    }
}
