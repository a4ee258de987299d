/*
 * Draws dividers for a four-column grid. It reserves a gap below every item, and right of each
 * item not in the last column, then paints those gaps in a colour.
 */
package ak.im.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ak.im.R

/**
 * color is a colour resource id, resolved to a value in init; the width defaults to the workspace
 * divider dimension.
 */
class WorkspaceAppDecoration @JvmOverloads constructor(private val mContext: Context,
							 color : Int = R.color.main_bg_dark ,
							 private val mDividerWidth : Int = mContext.resources.getDimensionPixelSize(
								 R.dimen.workspace_item_divider_w
							 )) : RecyclerView.ItemDecoration(){

	private val paint: Paint = Paint()
	private val logTag = "WorkspaceAppDecoration"

	var needHDivider : Boolean = true

	init {
		paint.isAntiAlias = true
		// Context.getColor exists from API 23; older versions use the Resources call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			paint.color = mContext.getColor(color)
		} else {
			paint.color = mContext.resources.getColor(color)
		}
	}
	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		super.getItemOffsets(outRect, view, parent, state)
		val adapterPosition = parent.getChildAdapterPosition(view)
		outRect.bottom = outRect.bottom + mDividerWidth
		if (needHDivider) {
			// This assumes four columns: adapter positions 3, 7, 11 and so on end a row and get no
			// right gap.
			if ((adapterPosition % 4) != 3)
				outRect.right = outRect.right + mDividerWidth
		}
	}

	override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
		super.onDraw(c, parent, state)
		//绘制水平的divider
		val childCount = parent.childCount
		for (index in 0 until childCount) {
			val child = parent.getChildAt(index)
			// Each horizontal bar runs from the child's left edge to the parent's right edge,
			// under the child.
			c.drawRect(
				child.left.toFloat(),
				child.bottom.toFloat(),
				parent.right.toFloat(),
				(child.bottom + mDividerWidth).toFloat(),
				paint
			)
		}
		if (needHDivider) {
			//绘制垂直的divider
			for (index in 0 until childCount) {
				// The column is taken from the on-screen child index, not the adapter position.
				if (index % 4 != 3) {
					val child = parent.getChildAt(index)
					c.drawRect(
						child.right.toFloat(),
						child.top.toFloat(),
						(child.right + mDividerWidth).toFloat(),
						child.bottom.toFloat(),
						paint
					)
				}
			}
		}
	}
}
