/*
 * Adapts a lambda to ViewPager2 callbacks, forwarding only the selected page position.
 */
package su.lanravio.sleepingsounds.support

import androidx.viewpager2.widget.ViewPager2

class OnPageSelectedListener(private val listener: (position: Int) -> Unit) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        listener(position)
    }
}
