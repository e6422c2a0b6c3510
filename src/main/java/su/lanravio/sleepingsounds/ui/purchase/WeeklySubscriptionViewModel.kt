/*
 * Backs the weekly subscription screen by exposing the repository's subscription state, going back
 * through the router and logging buy clicks with their source.
 */
package su.lanravio.sleepingsounds.ui.purchase

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.amplitude.api.Amplitude
import kotlinx.coroutines.Dispatchers
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.metrics.UserEvents
import su.lanravio.sleepingsounds.repository.PaymentRepository

class WeeklySubscriptionViewModel(private val paymentRepository: PaymentRepository): BaseViewModel() {

    /**
     * Runs only while observed; it gets the repository LiveData on the IO dispatcher and then
     * passes its values through as they change.
     */
    val hasSubscription: LiveData<Boolean> = liveData(Dispatchers.IO){
        emitSource(paymentRepository.hasSubscription())
    }

    fun onCloseClicked(){
        router?.back()
    }

    fun onBuyClicked(source: String?) {
        Amplitude.getInstance().logEvent(UserEvents.BUY_WEEKLY_CLICKED.name, UserEvents.buyWeeklyProps(source))
    }
}
