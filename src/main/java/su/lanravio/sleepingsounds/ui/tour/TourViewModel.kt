/*
 * Holds the onboarding tour's page index and sign-in state for the UI to observe. Swipes (through
 * the pager callback) and button taps both update currentPage. Passing the last page, or closing
 * the paywall with a subscription, navigates to the main screen.
 */
package su.lanravio.sleepingsounds.ui.tour

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.repository.PaymentRepository
import su.lanravio.sleepingsounds.repository.ProfileRepository

class TourViewModel(
    private val profileRepository: ProfileRepository,
    private val paymentRepository: PaymentRepository
) : BaseViewModel() {

    private var paywallShowed: Boolean = false
    val authorized: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * Built lazily and only runs while observed, so until the repository source emits, the value
     * stays null.
     */
    val hasSubscription: LiveData<Boolean> = liveData(Dispatchers.IO) {
        emitSource(paymentRepository.hasSubscription())
    }

    val currentPage: MutableLiveData<Int> = MutableLiveData(0)

    /**
     * Keeps currentPage in step with swipes so the button handlers read the page actually shown.
     */
    val pagerCallback: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            currentPage.postValue(position)
        }
    }

    fun onNextClicked() {
        // A null value counts as page 0, and page index 2 is treated as the last, so Next there
        // leaves the tour.
        if (currentPage.value ?: 0 == 2) {
            onSkipClicked()
        } else {
            currentPage.postValue((currentPage.value ?: 0) + 1)
        }
    }

    fun onSkipClicked() {
        router?.navigate(R.id.action_tourFragment_to_mainFragment)
    }

    fun userAuthorized(token: String, uid: String, displayName: String?, email: String?, photoUrl: Uri?) {
        GlobalScope.launch(Dispatchers.IO) {
            profileRepository.userAuthorized(token, uid, displayName, email, photoUrl)
            authorized.postValue(true)
        }
    }

    fun onPaywallClosed() {
        // A null value (not yet loaded) counts as no subscription; the tour then steps back one
        // page, e.g. from 2 to 1.
        if (hasSubscription.value == true) {
            onSkipClicked()
        } else {
            currentPage.postValue((currentPage.value ?: 0) - 1)
        }
    }

}
