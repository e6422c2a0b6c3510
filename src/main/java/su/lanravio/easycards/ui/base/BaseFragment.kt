/*
 * Lets fragments hand the activity's scoped Router to RouterHolder objects, and clears those
 * references when the fragment is destroyed so holders no longer keep the Router.
 */
package su.lanravio.easycards.ui.base

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import org.koin.androidx.scope.ScopeActivity
import su.lanravio.sleepingsounds.support.Router

open class BaseFragment(@LayoutRes layoutResId: Int) : Fragment(layoutResId) {

    private var holders: MutableList<RouterHolder>? = null

    override fun onDestroy() {
        super.onDestroy()
        holders?.let {
            it.forEach { holder -> holder.router = null }
            it.clear()
        }
    }

    protected fun injectRouter(holder: RouterHolder) {
        if (holders == null) {
            holders = arrayListOf(holder)
        } else {
            holders?.add(holder)
        }
        // Needs an attached activity that is a ScopeActivity; every registered holder, not just
        // the new one, gets this Router.
        val router = (requireActivity() as ScopeActivity).scope.get<Router>()
        holders?.forEach { it.router = router }
    }

}
