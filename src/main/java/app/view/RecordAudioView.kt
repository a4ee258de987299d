/*
 * Contract for the audio recording UI: initialized from a view, it shows and hides the recording
 * popup and updates level, time and image.
 */
package app.view

import ak.im.ui.activity.IBaseActivity
import ak.im.ui.view.FaceRelativeLayout
import android.view.View
import android.widget.ImageView

interface RecordAudioView {
    fun init(view: View)
    fun levelChanged(level: Int)
    fun displayRecordPopView()
    /**
     * Seconds come before minutes in the argument order.
     */
    fun setTime(secTime: Int, minTime: Int)
    fun refreshView(position: Int)
    fun hideRecordPopView()
    fun getRecordView(): View
    fun recordImage(): ImageView
    fun faceLayout(): FaceRelativeLayout
    fun iBaseActivity(): IBaseActivity
    fun refreshRecordingImage(level: Int)
}
