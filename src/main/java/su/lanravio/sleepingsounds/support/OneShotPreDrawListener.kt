/*
 * Waits for a pre-draw in which the view has nonzero width and height, reports that size once,
 * then unregisters itself; drawing always proceeds.
 */
package su.lanravio.sleepingsounds.support

import android.view.View
import android.view.ViewTreeObserver

class OneShotPreDrawListener(
    private val view: View,
    private val callback: (width: Int, height: Int) -> Unit
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (view.height != 0 && view.width != 0) {
            callback(view.width, view.height)
            view.viewTreeObserver.removeOnPreDrawListener(this)
        }
        return true
    }
}
