/*
 * Handles favorites screen actions: opening a pack navigates to its songs and logs an analytics
 * event, while syncing runs the repository sync on a background IO coroutine.
 */
package su.lanravio.sleepingsounds.ui.favorite

import androidx.core.os.bundleOf
import com.amplitude.api.Amplitude
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.metrics.UserEvents
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.repository.FavoriteRepository

class FavoriteViewModel(
    private val favoriteRepository: FavoriteRepository
) : BaseViewModel() {

    fun onPackItemClicked(item: PackItem){
        // If no router is set, navigation is skipped but the event below is still logged.
        router
            ?.navigate(
                R.id.action_favoriteFragment_to_songsFragment,
                args = bundleOf("pack item id" to item.id)
            )
        // Logs the pack's serverId, not the id passed in navigation.
        Amplitude.getInstance().logEvent(UserEvents.OPEN_PACK_FROM_FAVORITE.name, UserEvents.openPackProps(item.serverId))
    }

    fun syncFavorites() {
        // GlobalScope is bound to no lifecycle, so the sync outlives this view model and returns
        // nothing to callers.
        GlobalScope.launch(Dispatchers.IO) {
            favoriteRepository.syncFavorites()
        }
    }
}
