/*
 * Supplies a screen with pack items, taken from favorites or from one category depending on
 * showFavorites. The exposed sounds mediator mirrors whichever repository LiveData soundsList
 * currently holds, and loadCategory swaps that source. Refresh work runs on the IO dispatcher and
 * reports its outcome through refreshResult, which cleanRefreshingResult resets.
 */
package su.lanravio.sleepingsounds.ui.packs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.repository.FavoriteRepository
import su.lanravio.sleepingsounds.repository.SoundsRepository
import su.lanravio.sleepingsounds.support.Billing
import su.lanravio.sleepingsounds.support.DataResult

class PacksViewModel(
    private val showFavorites: Boolean,
    private val category: String,
    private val billing: Billing,
    private val soundsRepository: SoundsRepository,
    private val favoriteRepository: FavoriteRepository
) : BaseViewModel() {

    /**
     * The chosen repository LiveData is forwarded through emitSource, so its later updates keep
     * flowing into this LiveData.
     */
    private var soundsList: LiveData<List<PackItem>> = liveData {
        emitSource(if (showFavorites) favoriteRepository.loadAll() else soundsRepository.loadByCategory(category))
    }

    val sounds = MediatorLiveData<List<PackItem>>().apply {
        addSource(soundsList) { list -> postValue(list) }
    }

    val refreshResult = MutableLiveData<Boolean>()

    fun loadCategory(categoryId: Long) {
        // Favorites mode has no categories to switch, so the call does nothing.
        if (showFavorites) return

        viewModelScope.launch(Dispatchers.IO) {
            val newSoundsList = soundsRepository.loadByCategoryId(categoryId)
            // MediatorLiveData sources must be changed on the main thread, and the old source is
            // removed first so its updates stop reaching sounds.
            withContext(Dispatchers.Main) {
                sounds.removeSource(soundsList)
                soundsList = newSoundsList
                sounds.addSource(soundsList) { list -> sounds.postValue(list) }
            }
        }
    }

    fun onPlayClicked(item: PackItem) {
        viewModelScope.launch(Dispatchers.IO) {
            val songs = soundsRepository.getSongs(item.id)
            withContext(Dispatchers.Main) {
                // Playback starts at index 0 of the fetched songs, and nothing plays if router is
                // null.
                router?.playSongs(0, songs)
            }
        }
    }

    fun onStartRefreshing() {
        viewModelScope.launch(Dispatchers.IO) {
            val result =
                if (showFavorites) {
                    favoriteRepository.syncFavorites()
                } else {
                    val syncResult = soundsRepository.syncAllCategories()

                    // Purchases are restored for every SKU after the category sync, whatever that
                    // sync returned.
                    billing.restorePurchases(soundsRepository.getAllSkus())

                    syncResult
                }
            // True means the sync returned an error, and any other result posts false.
            refreshResult.postValue(result is DataResult.Error)
        }
    }

    fun cleanRefreshingResult() {
        // Posting null clears the last outcome once the screen has handled it.
        refreshResult.postValue(null)
    }
}
