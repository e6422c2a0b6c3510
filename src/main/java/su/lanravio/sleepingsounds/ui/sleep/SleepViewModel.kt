/*
 * Drives the sleep screen: in the background it refreshes categories and restores purchases, and
 * it turns a tap on a pack into navigation plus an analytics event.
 */
package su.lanravio.sleepingsounds.ui.sleep

import androidx.core.os.bundleOf
import androidx.lifecycle.viewModelScope
import com.amplitude.api.Amplitude
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.metrics.UserEvents
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.repository.SoundsRepository
import su.lanravio.sleepingsounds.support.Billing

class SleepViewModel(
    private val repository: SoundsRepository,
    private val billing: Billing,
) : BaseViewModel() {

    fun loadCategories() {
        // The steps run in order on the IO dispatcher, so the SKU list is read only after the
        // category sync call returns.
        viewModelScope.launch(Dispatchers.IO) {
            repository.syncAllCategories()
            val allSkus = repository.getAllSkus()
            billing.restorePurchases(allSkus)
        }
    }

    fun onSoundItemClicked(item: PackItem) {
        // The router is nullable, so with no router attached the navigation is skipped but the
        // event is still logged.
        router?.navigate(
            R.id.action_sleepFragment_to_songsFragment,
            bundleOf("pack item id" to item.id)
        )
        Amplitude.getInstance().logEvent(UserEvents.OPEN_PACK.name, UserEvents.openPackProps(item.serverId))
    }
}
