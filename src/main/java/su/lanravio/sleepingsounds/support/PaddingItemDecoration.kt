package su.lanravio.sleepingsounds.support

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts padding before every item of a horizontal list, and after the last one.
 */
class PaddingItemDecoration(private val padding: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = padding
        val position = parent.getChildAdapterPosition(view)
        outRect.right = if (position == (parent.adapter?.itemCount ?: 0) - 1) padding else 0
    }
}
