/*
 * Contract for a message list screen: adding, replacing and deleting messages, redrawing the list,
 * and exposing the host activity.
 */
package app.view

import ak.im.module.ChatMessage
import ak.im.ui.activity.IBaseActivity

interface ChatMessageListView {
    fun getIBaseActivity(): IBaseActivity
    fun addData(chatMessageList: List<ChatMessage>?): List<ChatMessage>?
    fun refreshData(chatMessageList: List<ChatMessage>?): List<ChatMessage>?
    fun notifyDataChanged()
    fun deleteMessage(chatMessage: ChatMessage)
}
