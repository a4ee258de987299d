/*
 * Data class wrapping fraud tip data; equal when that data is equal.
 */
package app.event

import ak.im.module.SystemFraudTipData

data class SystemFraudTipEvent(val data: SystemFraudTipData)
