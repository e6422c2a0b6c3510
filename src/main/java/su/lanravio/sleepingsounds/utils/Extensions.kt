/*
 * Converts dp to pixels with this context's display metrics; the Int form delegates to the Float
 * one.
 */
package su.lanravio.sleepingsounds.utils

import android.content.Context
import android.util.TypedValue

fun Context.dpToPx(dp: Int) = dpToPx(dp.toFloat())

fun Context.dpToPx(dp: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        resources.displayMetrics
)
