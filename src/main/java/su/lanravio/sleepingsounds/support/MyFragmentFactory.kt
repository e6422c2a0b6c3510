/*
 * Delegates fragment creation to another factory and attaches the given arguments only when the
 * class name exactly equals name; other fragments come back unchanged.
 */
package su.lanravio.sleepingsounds.support

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

class MyFragmentFactory(
    private val fm: FragmentFactory,
    private val name: String,
    private val args: Bundle
) : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        val fragment = fm.instantiate(classLoader, className)
        if (className == name) {
            fragment.arguments = args
        }
        return fragment
    }
}
