/*
 * Wraps one ChatMessage in a read-only property, with no value-based equality.
 */
package app.event

import ak.im.module.ChatMessage

class ChatMessageHolder(val chatMessage: ChatMessage)
