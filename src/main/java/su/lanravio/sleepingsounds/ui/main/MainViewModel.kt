/*
 * Connects a screen to the shared audio service by listening to its player and cancel events and
 * mirroring them into LiveData fields. created() registers the listeners and restores state when a
 * main track is already playing. Song data comes from each media item's tag, and the pack is
 * loaded from the repository on an IO coroutine. A self-rescheduling Handler runnable publishes
 * the playback position, and it runs only while playback is meant to be active. The UI's commands
 * go straight to the service, and onCleared removes both listeners.
 */
package su.lanravio.sleepingsounds.ui.main

import android.os.Handler
import android.util.Log

import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.audio.AudioService
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.model.SongItem
import su.lanravio.sleepingsounds.model.TrackInfo
import su.lanravio.sleepingsounds.repository.SoundsRepository
import su.lanravio.sleepingsounds.support.Preferences
import su.lanravio.sleepingsounds.ui.MainActivity

class MainViewModel(
    private val audioService: MainActivity.AudioServiceHolder,
    private val repository: SoundsRepository,
    private val preferences: Preferences
) : BaseViewModel(), AnalyticsListener, AudioService.CancelListener {
    /**
     * Every field below is set with postValue, so updates may come from any thread and observers
     * see them later on the main thread.
     */
    val isPlaying = MutableLiveData<Boolean>()
    val trackPosition = MutableLiveData<TrackInfo>()
    val song = MutableLiveData<SongItem>()
    val pack = MutableLiveData<PackItem>()
    val isFirstTrack = MutableLiveData<Boolean>()
    val isLastTrack = MutableLiveData<Boolean>()
    /**
     * Becomes true when the service cancels playback, and goes back to false as soon as playback
     * starts again.
     */
    val isCanceled = MutableLiveData<Boolean>()
    /**
     * Handler() with no arguments binds to the looper of the constructing thread, so the position
     * loop runs on that thread.
     */
    private val handler = Handler()

    fun created() {
        // The first launch opens the subscription screen with a source of "after_tour". The flag
        // is cleared right after, even when router is null, so this happens at most once.
        if (preferences.isFirstLaunch) {
            router?.navigate(
                R.id.action_sleepFragment_to_weeklySubscriptionFragment,
                bundleOf("source" to "after_tour")
            )
        }
        preferences.setFirstLaunch()
        audioService.addListener(this)
        audioService.addCancelListener(this)
        val current = audioService.getMainTrack()
        // A non-null track means playback outlived an earlier screen, so the loop and the LiveData
        // are restored here without a transition event. Each media item's tag must be a SongItem,
        // or the cast throws.
        if (current != null) {
            handler.post(seekUpdate)
            val songItem = (current.playbackProperties?.tag as SongItem)
            isPlaying.postValue(true)
            song.postValue(songItem)
            // The pack lookup runs off the main thread, so postValue is needed for the result.
            viewModelScope.launch(Dispatchers.IO) {
                pack.postValue(repository.getById(songItem.packId))
            }
        }
    }

    // Publishes the current playback position once per second
    val seekUpdate = object : Runnable {
        override fun run() {
            val info = audioService.getSeek()
            trackPosition.postValue(TrackInfo(info?.first, info?.second))
            // Reschedules itself, so it runs until removeCallbacks(seekUpdate), at the latest when
            // this view model is cleared.
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onMediaItemTransition(
        eventTime: AnalyticsListener.EventTime,
        mediaItem: MediaItem?,
        reason: Int
    ) {
        // Seeks, playlist changes and automatic moves to the next song refresh song and pack; a
        // repeat of the same song leaves them unchanged.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK || reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED ||
            reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            handler.removeCallbacks(seekUpdate)
            // A null item stops the loop, and song and pack keep their last values.
            mediaItem?.let {
                handler.post(seekUpdate)
                isPlaying.postValue(true)
                val songItem = (mediaItem.playbackProperties?.tag as SongItem)
                song.postValue(songItem)
                viewModelScope.launch(Dispatchers.IO) {
                    pack.postValue(repository.getById(songItem.packId))
                }
            }
        }
        Log.d("Dad", "onMediaItemTransition: $mediaItem, reason: $reason")
    }

    override fun onTracksChanged(
        eventTime: AnalyticsListener.EventTime,
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {
        Log.d("Dad", "onTracksChanged: $trackGroups, trackSelections: $trackSelections")
        // Both flags are the inverse of the service's neighbour checks. For example, when there is
        // a next track but no previous one, isFirstTrack is true and isLastTrack is false.
        isFirstTrack.postValue(!audioService.hasPreviousTrack())
        isLastTrack.postValue(!audioService.hasNextTrack())
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        // this.isPlaying is the LiveData, which the parameter of the same name shadows.
        this.isPlaying.postValue(isPlaying)
        if (isPlaying) {
            isCanceled.postValue(false)
        }
    }

    override fun onPlayCancel() {
        isCanceled.postValue(true)
    }

    override fun onPlaybackParametersChanged(
        eventTime: AnalyticsListener.EventTime,
        playbackParameters: PlaybackParameters
    ) {
        super.onPlaybackParametersChanged(eventTime, playbackParameters)
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: ExoPlaybackException) {
        super.onPlayerError(eventTime, error)
        Log.d("Dad", "onPlayerError: $error")
    }

    override fun onEvents(player: Player, events: AnalyticsListener.Events) {
        super.onEvents(player, events)
        Log.d("Dad", "onEvents: size: ${events.size()}")
        // Logs each event type in the delivered batch by its index.
        for (i in 0 until events.size()) {
            Log.d("Dad", "onEvent: ${events.get(i)}")
        }
    }

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {
        super.onSeekStarted(eventTime)
    }

    fun playSongs(initTrack: Int, songs: List<SongItem>) {
        audioService.mainPlay(initTrack, songs)
    }

    fun stopSongs() {
        audioService.mainStopAll()
    }

    fun resumePlaying() {
        // Removing first keeps a single position loop, as in onMediaItemTransition.
        handler.removeCallbacks(seekUpdate)
        handler.post(seekUpdate)
        audioService.resumeMain()
    }

    fun pausePlaying() {
        // Stopping the loop leaves the last published position shown while paused.
        handler.removeCallbacks(seekUpdate)
        audioService.pauseMain()
    }

    /**
     * progress is taken as a fraction of the duration. For example, duration 200000 and progress
     * 0.25 give a new position of 50000. This is published right away instead of waiting for the
     * next loop tick.
     */
    fun onProgressChanged(progress: Float) {
        Log.d("Dad", "onProgressChanged: $progress, trackPosition.value: ${trackPosition.value}")
        audioService.seekTo(progress)
        // Nothing is published until the loop has produced a first position, and a null duration
        // gives position 0.
        trackPosition.value?.let { ti ->
            trackPosition.postValue(
                TrackInfo(
                    ((ti.duration ?: 0L) * progress).toLong(),
                    ti.duration
                )
            )
        }
    }

    fun playNext() {
        audioService.playNext()
    }

    /** Stops the position loop and leaves the service, which outlives this screen. */
    override fun onCleared() {
        super.onCleared()
        handler.removeCallbacks(seekUpdate)
        audioService.removeListener(this)
        audioService.removeCancelListener(this)
    }

    fun playPrev() {
        audioService.playPrev()
    }
}
