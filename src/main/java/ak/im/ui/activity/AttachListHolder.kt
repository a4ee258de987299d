package ak.im.ui.activity

import androidx.recyclerview.widget.RecyclerView
import app.view.RecyclerViewHost

/**
 * Lends one list of a screen (a form's attachment row) to the upload presenter that fills it.
 */
class AttachListHolder(private val list: RecyclerView) : RecyclerViewHost {
    override fun recyclerView(): RecyclerView = list

    override fun inflateRecyclerView(adapter: RecyclerView.Adapter<*>?) {
        list.adapter = adapter
    }
}
