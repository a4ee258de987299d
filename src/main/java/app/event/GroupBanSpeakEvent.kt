/*
 * Data class wrapping one group; equal when the wrapped groups are equal.
 */
package app.event

import ak.im.module.Group

data class GroupBanSpeakEvent(val g:Group)
