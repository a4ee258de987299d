package ak.im.ui.activity

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes

/** The view with [id] in this screen's content. */
fun <T : View> Activity.find(@IdRes id: Int): T = findViewById(id)

/** The view with [id] in [activity]'s content. */
@JvmName("findIn")
fun <T : View> find(activity: Activity, @IdRes id: Int): T = activity.findViewById(id)
