/*
 * Backs the profile screen: exposes the user and subscription state as LiveData relayed from the
 * repositories, turns clicks into router navigation, and passes sign-in, sign-out and deletion
 * events to ProfileRepository on the IO dispatcher. Navigation goes through the nullable router,
 * so those calls do nothing while it is null.
 */
package su.lanravio.sleepingsounds.ui.profile

import android.net.Uri
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.model.User
import su.lanravio.sleepingsounds.repository.PaymentRepository
import su.lanravio.sleepingsounds.repository.ProfileRepository

class ProfileViewModel(
    private val profileRepository: ProfileRepository,
    private val paymentRepository: PaymentRepository,
) : BaseViewModel() {

    /**
     * The block starts once the LiveData gains an active observer, and emitSource relays every
     * value the repository's LiveData emits.
     */
    val user: LiveData<User?> = liveData { emitSource(profileRepository.loadUser()) }

    /**
     * Unlike user, this builder runs on Dispatchers.IO, so hasSubscription is called off the main
     * thread.
     */
    val subscription: LiveData<Boolean> = liveData(Dispatchers.IO) { emitSource(paymentRepository.hasSubscription()) }

    fun onPolicyClicked() {
        router?.openPolicies()
    }

    fun onLicenseClicked() {
        router?.openLicenses()
    }

    fun onFavoritesClicked() {
        router?.navigate(R.id.action_profileFragment_to_favoriteFragment)
    }

    fun onRateUsClicked() {
        router?.rateUs()
    }

    fun onFeedbackClicked() {
        router?.feedback()
    }

    fun onShareClicked() {
        router?.shareApp()
    }

    fun userAuthorized(
        token: String,
        uid: String,
        displayName: String?,
        email: String?,
        photoUrl: Uri?,
    ) {
        // GlobalScope is not bound to the ViewModel, so this work keeps running after the
        // ViewModel is cleared.
        GlobalScope.launch(Dispatchers.IO) {
            profileRepository.userAuthorized(
                token = token,
                uid = uid,
                displayName = displayName,
                email = email,
                photoUrl = photoUrl
            )
        }
    }

    fun onUserSignOut() {
        GlobalScope.launch(Dispatchers.IO) {
            profileRepository.userSignOut()
        }
    }

    fun onSubscribeClicked() {
        router?.navigate(
            R.id.action_profileFragment_to_weeklySubscriptionFragment,
            bundleOf("source" to "in_profile")
        )
    }

    fun onAdminClicked() {
        router?.navigate(R.id.action_profileFragment_to_addCategoryFragment)
    }

    fun onUserDeleted() {
        // Makes the same repository sign-out call as onUserSignOut.
        GlobalScope.launch(Dispatchers.IO) {
            profileRepository.userSignOut()
        }
    }
}
