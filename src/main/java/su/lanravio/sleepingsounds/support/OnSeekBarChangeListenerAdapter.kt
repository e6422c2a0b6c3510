/*
 * Forwards SeekBar progress and the user-initiated flag to an optional lambda; touch start and
 * stop are ignored, and null disables forwarding.
 */
package su.lanravio.sleepingsounds.support

import android.widget.SeekBar

class OnSeekBarChangeListenerAdapter(private val listener: ((progress: Int, fromUser: Boolean) -> Unit)?) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        listener?.invoke(progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
