/*
 * Data class carrying one Group, equal whenever the wrapped Groups are equal.
 */
package app.event

import ak.im.module.Group

data class ComposedGroupAvatarEvent(val g: Group)
