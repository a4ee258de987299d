/*
 * Carries a boolean back flag together with a long time value.
 */
package app.event

class AppBackEvent(val isBack: Boolean, val time: Long)
