package su.lanravio.sleepingsounds.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.sqrt

object Animations {

    /**
     * Start rotation animation
     */
    fun animateFab(view: View, rotate: Boolean) {
        // true turns the view to 135 degrees, false turns it back to 0.
        view.animate().setDuration(200)
                .rotation(if (rotate) 135f else 0f)
                .start()
    }

    /**
     * Create circular reveal animation
     */
    fun createStartAnimation(layout: View, atTop: Boolean): Animator {
        // Centre sits on the view's own right edge, at its top or bottom corner; the final radius
        // is the view diagonal, e.g. 300x400 gives 500, so the circle covers the whole view.
        val reveal = ViewAnimationUtils.createCircularReveal(layout,
                layout.width,
                if (atTop) 0 else layout.height,
                0f,
                sqrt((layout.width * layout.width + layout.height * layout.height).toDouble()).toFloat())
        reveal.interpolator = AccelerateDecelerateInterpolator()
        reveal.duration = 300
        return reveal
    }

    /**
     * Create circular hide animation
     */
    fun createEndAnimation(layout: View, atTop: Boolean, endCallback: () -> Unit): Animator {
        val reveal = ViewAnimationUtils.createCircularReveal(layout,
                layout.width,
                if (atTop) 0 else layout.height,
                sqrt((layout.width * layout.width + layout.height * layout.height).toDouble()).toFloat(),
                0f)
        reveal.interpolator = AccelerateDecelerateInterpolator()
        reveal.duration = 200
        // onAnimationEnd also fires after cancel, so endCallback runs either way.
        reveal.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                endCallback()
            }
        })
        return reveal
    }
}
