/*
 * Once billing has connected, loads the sound packs in a background coroutine and asks billing to
 * restore purchases for the SKU ids of payable packs. If there are none, it only logs.
 */
package su.lanravio.sleepingsounds.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import su.lanravio.sleepingsounds.repository.SoundsRepository
import su.lanravio.sleepingsounds.support.Billing

class MainActivityViewModel(private val billing: Billing,
                            private val soundsRepository: SoundsRepository)
    : ViewModel() {

    fun onBillingConnected() {
        GlobalScope.launch {
            val packs = soundsRepository.getPacks()
            // Because payable is nullable, only an explicit true counts, and the hash set drops
            // duplicate SKU ids.
            val skuList = packs
                .map { if (it.payable == true) it.skuId else null }
                .filterNotNull().toHashSet()
            if (skuList.size > 0) {
                billing.restorePurchases(skuList.toList())
            } else {
                Log.d("Dad", "packs are empty")
            }
        }
    }
}
