/*
 * Exposes the hosting activity through one read-only property.
 */
package app.view

import ak.im.ui.activity.IBaseActivity

interface BaseActivityHolder {
    val iBaseActivity: IBaseActivity
}
