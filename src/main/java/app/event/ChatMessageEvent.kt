package app.event

import ak.im.module.ChatMessage

/**
 * Plain class, so two events holding the same message are not equal.
 */
class ChatMessageEvent(val msg: ChatMessage)
