package su.lanravio.sleepingsounds.utils

import android.content.Context

object Logic {

    /**
     * Same conversion as the Context.dpToPx extension, for callers that hold a context.
     */
    fun dpToPx(context: Context, dp: Float) = context.dpToPx(dp)
}
