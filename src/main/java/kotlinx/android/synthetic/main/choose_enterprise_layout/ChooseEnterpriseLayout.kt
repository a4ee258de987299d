// View properties of layout choose_enterprise_layout (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.choose_enterprise_layout

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import ak.im.R

/**
 * Looked up anew on each read in whatever layout the activity shows. A missing id throws at the
 * !!, for example when this is read before setContentView.
 */
val Activity.ensureSearch: View get() = findViewById<View>(R.id.ensureSearch)!!
val Activity.hintTV: TextView get() = findViewById<TextView>(R.id.hintTV)!!
val Activity.input: EditText get() = findViewById<EditText>(R.id.input)!!
val Activity.reselectServer: View get() = findViewById<View>(R.id.reselectServer)!!
val Activity.searchLayout: View get() = findViewById<View>(R.id.searchLayout)!!
val Activity.selectServerTV: View get() = findViewById<View>(R.id.selectServerTV)!!
val Activity.serverInfoLayout: View get() = findViewById<View>(R.id.serverInfoLayout)!!
val Activity.serverLogo: ImageView get() = findViewById<ImageView>(R.id.serverLogo)!!
val Activity.serverNameTV: TextView get() = findViewById<TextView>(R.id.serverNameTV)!!
val Activity.tvTrialServer: TextView get() = findViewById<TextView>(R.id.tvTrialServer)!!
/**
 * The sign-setting and invite-code layouts' packages declare a property of this same name on
 * Activity, typed View and TextView, so the package a file imports decides which lookup and type
 * it gets.
 */
val Activity.tv_title_back: View get() = findViewById<View>(R.id.tv_title_back)!!
