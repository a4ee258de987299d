/*
 * Carries a message and flags for scaling, a mutable wh array, and a resend flag defaulting to
 * false.
 */
package app.event

import ak.im.module.ChatMessage

class ImageScaleRequest(val msg: ChatMessage,
                        val isRef: Boolean,
                        val doNotScale: Boolean,
                        var wh: IntArray,
                        val isResend:Boolean = false)
