// What Kotlin Android Extensions provided: a holder that names the view its synthetic properties
// look their views up in (see kotlinx.android.synthetic.main.item_notification).
package kotlinx.android.extensions

import android.view.View

interface LayoutContainer {
    val containerView: View?
}
