/*
 * Contract for a message receipt switch: its state is read, then set through
 * setCheckedImmediatelyNoEvent.
 */
package app.view

import ak.im.ui.activity.IBaseActivity

interface ReceiveMessageSettingView {
    fun isChecked4ReceiveMessage(): Boolean
    fun setCheckedImmediatelyNoEvent(isChecked: Boolean)
    fun getIBaseActivity(): IBaseActivity
}
