/*
 * Chooses where the splash leads: the tour on first launch, otherwise the main screen. It also
 * exposes the user loaded at splash time.
 */
package su.lanravio.sleepingsounds.ui.splash

import androidx.lifecycle.LiveData
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.model.User
import su.lanravio.sleepingsounds.repository.ProfileRepository
import su.lanravio.sleepingsounds.support.Preferences

class SplashViewModel(
    profileRepository: ProfileRepository,
    private val preferences: Preferences
) : BaseViewModel() {

    /**
     * This is created once with the view model, and the fragment observes it only to keep it
     * active.
     */
    val user: LiveData<User?> = profileRepository.loadUserOnSplash()

    fun redirect() {
        if (preferences.isFirstLaunch) {
            router?.navigate(
                R.id.action_splashScreenFragment_to_tourFragment
            )
        } else {
            router?.navigate(
                R.id.action_splashScreenFragment_to_mainFragment
            )
        }
    }

}
