/*
 * Backs the screen for one sound pack. It exposes the pack, its songs, unlock state, favorite and
 * user as LiveData from the repositories, and tracks which song the shared audio service is
 * playing. Play and song clicks either start a purchase through Billing when the pack is locked,
 * or pass the song list to the router and log analytics events. View and sleep events are sent to
 * the server. Their sent flags and the last sleep time are kept in SavedStateHandle so they
 * outlive the instance. onCreated must be called to register as a player listener, and onCleared
 * removes it.
 */
package su.lanravio.sleepingsounds.ui.pack

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.liveData
import com.amplitude.api.Amplitude
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.metrics.UserEvents
import su.lanravio.sleepingsounds.model.Favorite
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.model.SongItem
import su.lanravio.sleepingsounds.model.User
import su.lanravio.sleepingsounds.repository.FavoriteRepository
import su.lanravio.sleepingsounds.repository.ProfileRepository
import su.lanravio.sleepingsounds.repository.SoundsRepository
import su.lanravio.sleepingsounds.support.Billing
import su.lanravio.sleepingsounds.support.DataResult
import su.lanravio.sleepingsounds.ui.MainActivity
import java.util.concurrent.TimeUnit

class PackViewModel(
    private val audioService: MainActivity.AudioServiceHolder,
    private val handle: SavedStateHandle,
    private val packId: Long,
    private val soundsRepository: SoundsRepository,
    private val profileRepository: ProfileRepository,
    private val favoriteRepository: FavoriteRepository,
    private val billing: Billing,
) : BaseViewModel(), AnalyticsListener {

    companion object {
        /**
         * This is 1,800,000 ms, the gap after which a further play click sends another sleep
         * event.
         */
        val SLEEPING_DELAY = TimeUnit.MINUTES.toMillis(30)
        const val SLEEP_KEY = "sleep event"
        const val VIEW_KEY = "view event"
        const val SLEEP_TIME_KEY = "sleep time event"
    }

    /**
     * Epoch millis of the last sleep event attempt. A value of 0 means none or a failed one, so
     * the elapsed time checked against SLEEPING_DELAY is huge and the next play sends again.
     */
    private var lastPlayClickedTime: Long = 0
    private var sleepEventSent = false
    private var viewEventSent = false

    /**
     * Restores state from the handle before anything reads it. Each value falls back to its
     * default on a first creation.
     */
    init {
        lastPlayClickedTime = handle[SLEEP_TIME_KEY] ?: 0
        sleepEventSent = handle[SLEEP_KEY] ?: false
        viewEventSent = handle[VIEW_KEY] ?: false

        // The view event goes out at most once per saved state. On failure the flag stays false,
        // so a later instance tries again. The flag and handle are only written on the main
        // thread.
        if (viewEventSent.not()) {
            GlobalScope.launch(Dispatchers.IO) {
                val result = soundsRepository.sendViewEvent(packId)
                withContext(Dispatchers.Main) {
                    if (result is DataResult.Success) {
                        viewEventSent = true
                        handle[VIEW_KEY] = viewEventSent
                    }
                }
            }
        }
    }

    /**
     * The liveData builders start loading only when observed. Until their first emission, .value
     * is null, and the click handlers below read it that way.
     */
    val user: LiveData<User?> = liveData {
        emitSource(
            profileRepository.loadUser()
        )
    }

    val songs: LiveData<List<SongItem>> = liveData {
        emitSource(
            soundsRepository.loadSongs(packId)
        )
    }

    val pack: LiveData<PackItem?> = liveData {
        emitSource(
            soundsRepository.loadById(packId)
        )
    }

    val payment: LiveData<Boolean> = liveData {
        emitSource(
            soundsRepository.loadIsUnlocked(packId)
        )
    }

    val hasFavorite: LiveData<Favorite?> = liveData {
        emitSource(
            favoriteRepository.loadByPackId(packId)
        )
    }

    /**
     * Holds the id of the highlighted song. It is set from clicks and from player callbacks.
     */
    val currentSong = MutableLiveData<Long?>()
    val isPlaying = MutableLiveData<Boolean>()

    /**
     * If the service already has a main track, the screen shows it as playing and highlights its
     * song. The item's tag is expected to be a SongItem.
     */
    fun onCreated() {
        audioService.addListener(this)
        audioService.getMainTrack()?.let { mediaItem ->
            mediaItem.playbackProperties?.tag.let { songItem ->
                songItem as SongItem
                isPlaying.postValue(true)
                currentSong.postValue(songItem.id)
            }
        }
    }

    /**
     * postValue lets this player callback update the state from any thread.
     */
    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        this.isPlaying.postValue(isPlaying)
    }

    /**
     * Any other reason, such as a repeat, leaves the highlight as it is.
     */
    override fun onMediaItemTransition(
        eventTime: AnalyticsListener.EventTime,
        mediaItem: MediaItem?,
        reason: Int
    ) {

        // Seeks, playlist changes and automatic moves to the next song update the highlighted
        // song here.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK ||
            reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED ||
            reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
        ) {
            if (mediaItem != null) {
                mediaItem.playbackProperties?.tag.let { songItem ->
                    songItem as SongItem
                    currentSong.postValue(songItem.id)
                }
            }
        }
    }

    fun toggleFavorite() {
        // Reads the favorite state on the calling thread before the launch. A null Favorite means
        // the pack is not a favorite, so the call adds it.
        val isFavorite = hasFavorite.value != null
        GlobalScope.launch(Dispatchers.IO) {
            if (isFavorite.not()) {
                favoriteRepository.addFavorite(packId)
                Amplitude.getInstance().logEvent(
                    UserEvents.ADD_FAVORITE_CLICKED.name,
                    UserEvents.favoriteClickedProps(pack.value?.serverId)
                )
            } else {
                favoriteRepository.removeFavorite(packId)
                Amplitude.getInstance().logEvent(
                    UserEvents.REMOVE_FAVORITE_CLICKED.name,
                    UserEvents.favoriteClickedProps(pack.value?.serverId)
                )
            }
        }
    }

    fun onSongClicked(activity: Activity, songItem: SongItem) {
        // A pack counts as locked unless payment is true, and as payable unless payable is false.
        // For example, with payment and payable both still null, the click goes to the purchase
        // flow.
        val isUnlocked = payment.value == true
        if (!isUnlocked && pack.value?.payable != false) {
            onUnlockClicked(activity)
            return
        }

        currentSong.postValue(songItem.id)

        val songs = songs.value
        // indexOf gives -1 for a song not in the list. A null list gives 0, and an empty list is
        // then played.
        val index = songs?.indexOf(songItem) ?: 0
        router?.playSongs(index, songs ?: emptyList())
        sendSleepingEvent()

        Amplitude.getInstance().logEvent(
            UserEvents.PLAY_SONG_CLICKED.name,
            UserEvents.playPackClickedProps(isUnlocked, pack.value?.serverId, index)
        )
    }

    fun onPlayClicked(activity: Activity) {
        val isUnlocked = payment.value == true
        if (!isUnlocked && pack.value?.payable != false) {
            onUnlockClicked(activity)
            return
        }

        val firstSong = songs.value?.firstOrNull()
        firstSong?.let { firstSong ->
            currentSong.postValue(firstSong.id)
        }
        val songs = songs.value
        // The first song's index is 0 whenever the list exists, so index is 0 in every case.
        val index = if (firstSong != null) songs?.indexOf(firstSong) ?: 0 else 0
        router?.playSongs(index, songs ?: emptyList())

        sendSleepingEvent()

        Amplitude.getInstance().logEvent(
            UserEvents.PLAY_PACK_CLICKED.name,
            UserEvents.playPackClickedProps(isUnlocked, pack.value?.serverId, index)
        )
    }

    fun onPauseClicked() {
        router?.pause()
    }

    /** The service outlives this screen, so the listener added in onCreated is taken back. */
    override fun onCleared() {
        super.onCleared()
        audioService.removeListener(this)
    }

    private fun sendSleepingEvent() {
        // A sleep event goes out on the first play or once more than SLEEPING_DELAY has passed
        // since the last one, e.g. a click 1,800,001 ms after the previous one sends again.
        if (sleepEventSent.not()
            || System.currentTimeMillis() - lastPlayClickedTime > SLEEPING_DELAY
        ) {
            forceSendSleepingEvent()
        }
    }

    /**
     * The time is stamped before the request. On success it is stamped again and the sent flag is
     * saved. On error it is reset to 0, so the next play retries at once.
     */
    private fun forceSendSleepingEvent() {
        lastPlayClickedTime = System.currentTimeMillis()
        GlobalScope.launch(Dispatchers.IO) {
            val result = soundsRepository.sendSleepingEvent(packId)
            withContext(Dispatchers.Main) {
                // Any other DataResult keeps the time stamped before the call.
                when (result) {
                    is DataResult.Success<*> -> {
                        lastPlayClickedTime = System.currentTimeMillis()
                        sleepEventSent = true
                        handle[SLEEP_KEY] = sleepEventSent
                    }
                    is DataResult.Error -> {
                        lastPlayClickedTime = 0
                    }
                    else -> Unit
                }
                // The time is saved for every result, so a recreated instance applies the same
                // delay.
                handle[SLEEP_TIME_KEY] = lastPlayClickedTime
            }
        }
    }

    /**
     * Delegates straight to buyPack.
     */
    fun onUnlockClicked(activity: Activity) {
        buyPack(activity)
    }

    /**
     * Uses the skuId of the observed pack when it has loaded. Otherwise it reads the pack from the
     * repository on IO and starts the purchase on the main thread with the given activity. If
     * neither source has a skuId, it only logs a message.
     */
    fun buyPack(activity: Activity) {
        val skuId = pack.value?.skuId
        if (skuId != null) {
            billing.buyPack(activity, skuId)
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                val localPack = soundsRepository.getById(packId)
                if (localPack?.skuId == null) {
                    Log.d("Dad", "pack?.skuId == null")
                } else {
                    withContext(Dispatchers.Main) {
                        billing.buyPack(activity, localPack.skuId!!)
                    }
                }
            }
        }
    }
}
