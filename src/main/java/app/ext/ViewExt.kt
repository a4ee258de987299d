package app.ext

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/** Sets the text colour from a colour resource. */
fun TextView.setTextColorCompat(colorRes: Int) {
    setTextColor(ContextCompat.getColor(context, colorRes))
}
