/*
 * Base view model that can receive a Router from fragments.
 */
package su.lanravio.easycards.ui.base

import androidx.lifecycle.ViewModel
import su.lanravio.sleepingsounds.support.Router

open class BaseViewModel : ViewModel(), RouterHolder {
    override var router: Router? = null
}
