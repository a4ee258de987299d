/*
 * Lets a caller set a switch's checked state through one callback.
 */
package ak.im.ui.view

interface SwitchToggler {
	fun toggleSwitch(checked :Boolean)
}
