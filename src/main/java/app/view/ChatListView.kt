/*
 * Contract for a chat list screen: its logic adds or replaces message lists, removes single
 * messages, triggers a redraw and ties subscriptions to the view's lifecycle, where
 * bindAutoDispose must be called on the main thread.
 */
package app.view

import ak.im.module.ChatMessage
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.view.AutoDisposeView
import androidx.annotation.MainThread
import com.uber.autodispose.AutoDisposeConverter

interface ChatListView : AutoDisposeView {
    val iBaseActivity: IBaseActivity
    val notificationListType: String
    fun addData(chatMessageList: List<ChatMessage>?): List<ChatMessage>?
    fun refreshData(chatMessageList: List<ChatMessage>?): List<ChatMessage>?
    fun notifyDataChanged()
    fun deleteMessageInList(chatMessage: ChatMessage)

    /**
     * @see [ak.im.ui.view.AutoDisposeView]
     * **/
    @MainThread
    override fun <X> bindAutoDispose(): AutoDisposeConverter<X>
}
