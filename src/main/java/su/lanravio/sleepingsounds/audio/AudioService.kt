/*
 * Runs background playback for bound clients: one main player streams a playlist of songs over
 * HTTP, while looping players play bundled asset files alongside it. Clients work through
 * AudioBinder, returned from onBind, which owns every player and the foreground notification. When
 * the main player's tracks change, its listener rebuilds the notification from the song's pack,
 * and the notification's remove button sends a start command back to the service, which stops the
 * main player and tells the cancel listeners. Destroying the service stops the looping players and
 * releases the main one.
 */
package su.lanravio.sleepingsounds.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.AssetDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.NotificationUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.koin.android.ext.android.inject
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.model.SongItem
import su.lanravio.sleepingsounds.net.ServiceProvider
import su.lanravio.sleepingsounds.repository.SoundsRepository
import su.lanravio.sleepingsounds.ui.MainActivity
import su.lanravio.sleepingsounds.ui.composer.model.ComposerItem

class AudioService : Service() {

    companion object {
        /**
         * Shared by startForeground and notify, so an updated notification replaces the one
         * already shown.
         */
        const val ONGOING_NOTIFICATION_ID = 124
        const val DEFAULT_CHANNEL_ID = "Sleeping Sounds"
        /**
         * Extra key in start intents; its int value selects the action in onStartCommand.
         */
        const val ACTION_KEY = "action"
        /**
         * Used both as the action value and as the request code of the notification's remove
         * PendingIntent.
         */
        const val REQUEST_REMOVE = 12
    }

    /**
     * Called after the user taps remove in the notification, once main playback has been stopped.
     */
    interface CancelListener {
        fun onPlayCancel()
    }

    /**
     * The context must be the AudioService itself, because startForeground and stopForeground are
     * reached by casting it.
     */
    class AudioBinder(private val context: Context, private val repository: SoundsRepository) : Binder() {

        val okHttpClient: OkHttpClient = ServiceProvider.buildOkHttpClient()

        /**
         * Written inside the notification coroutine and read by stopAllMain on the caller's
         * thread, hence Volatile; non-null means the foreground notification was posted.
         */
        @Volatile
        private var playNotification: Notification? = null

        private val cancelListeners: MutableList<CancelListener> = mutableListOf()

        private val mainListener = object : AnalyticsListener {
            override fun onTracksChanged(
                eventTime: AnalyticsListener.EventTime,
                trackGroups: TrackGroupArray,
                trackSelections: TrackSelectionArray
            ) {
                // The tag is the SongItem set in mainPlay, so each track change refreshes the
                // existing notification for the new song rather than starting foreground again.
                main.currentMediaItem?.playbackProperties?.tag?.let { tag ->
                    startForegroundPlayback(tag as SongItem, true)
                }
            }
        }

        /**
         * Keyed by ComposerItem.uniqueId, item.id + 100 * category ordinal. For example, id 5 in
         * ordinal 2 gives key 205. Keys are unique only while ids stay within 0..99.
         */
        private val circlePlayers = HashMap<Long, SimpleExoPlayer?>()

        /**
         * Items are fetched through okHttpClient, whereas the looping players read from assets
         * through buildMediaSource.
         */
        private val main: SimpleExoPlayer =
            SimpleExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSourceFactory { okHttpClient.newCall(it) })).build()
                .apply {
                    addAnalyticsListener(mainListener)
                }

        /**
         * Creates a separate player per item that repeats its single asset file until stopped;
         * several items can play at once.
         */
        fun startCirclePlaying(item: ComposerItem) {
            circlePlayers[item.uniqueId] = SimpleExoPlayer.Builder(context).build().apply {
                repeatMode = Player.REPEAT_MODE_ONE
                setMediaSource(buildMediaSource(Uri.parse("assets://${item.mp3}")))
                prepare()
                play()
            }
        }

        /**
         * Leaves the key mapped to null instead of removing it, so the entry stays until
         * stopAllCirclePlaying clears the map.
         */
        fun stopCirclePlaying(item: ComposerItem) {
            circlePlayers[item.uniqueId]?.stop()
            circlePlayers[item.uniqueId]?.release()
            circlePlayers[item.uniqueId] = null
        }

        fun stopAllCirclePlaying() {
            circlePlayers.forEach {
                // Entries nulled by stopCirclePlaying are skipped here.
                it.value?.stop() ?: return@forEach
                it.value?.release()
            }
            circlePlayers.clear()
        }

        /**
         * Builds the looping source from a single asset data source.
         */
        private fun buildMediaSource(uri: Uri): MediaSource {
            val dataSpec = DataSpec.Builder().setUri(uri).build()
            // The data source is opened here so that its uri is resolved, and closed once the
            // source is built. The factory then hands out this same instance for every read.
            val assetDataSource = AssetDataSource(context).also {
                it.open(dataSpec)
            }
            return ExtractorMediaSource(
                assetDataSource.uri!!,
                DataSource.Factory { assetDataSource },
                DefaultExtractorsFactory(),
                null,
                null
            ).also { assetDataSource.close() }
        }

        /**
         * Songs without a url are left out of the playlist. This overload does not post the
         * notification itself; mainListener does so when the tracks change.
         */
        fun mainPlay(songs: List<SongItem>) {
            // Stops the player if it is loading, playing, or has playWhenReady false, before the
            // old items are cleared.
            if (main.isLoading || main.isPlaying || !main.playWhenReady) {
                main.stop()
            }
            main.clearMediaItems()
            songs.forEach { song ->
                val url = song.url ?: return@forEach
                main.addMediaItem(MediaItem.Builder().setUri(Uri.parse(url)).setTag(song).build())
            }
            main.playWhenReady = true
            main.prepare()
            main.play()
        }

        /**
         * initTrack must be a valid index into songs. Example: songs a (url), b (no url), c (url)
         * with initTrack 2 give a player list of a and c, and the seek goes to index 1.
         */
        fun mainPlay(initTrack: Int, songs: List<SongItem>) {
            if (main.isLoading || main.isPlaying || !main.playWhenReady) {
                main.stop()
            }
            main.clearMediaItems()
            songs.forEach { song ->
                val url = song.url ?: return@forEach
                main.addMediaItem(MediaItem.Builder().setUri(Uri.parse(url)).setTag(song).build())
            }
            // initTrack indexes the input list; songs without a url before it are not in the
            // player's list, so they are left out of the player's index.
            main.seekTo(songs.take(initTrack).count { it.url != null }, C.TIME_UNSET)
            main.playWhenReady = true
            main.prepare()
            main.play()
            // Starts foreground with the chosen song; later track changes only update the
            // notification.
            startForegroundPlayback(songs[initTrack])
        }

        /**
         * needUpdate false promotes the service to foreground; true reposts the notification under
         * the same id.
         */
        private fun startForegroundPlayback(song: SongItem, needUpdate: Boolean = false) {
            val intent = Intent(context, MainActivity::class.java)
            // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is only set where the
            // platform defines it.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                }) or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Repeated calls with the same channel id do not create a second channel.
            val channelId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationUtil.createNotificationChannel(
                        context, DEFAULT_CHANNEL_ID,
                        R.string.notificationChannel,
                        R.string.notificationChannelDesc,
                        NotificationUtil.IMPORTANCE_LOW
                    )
                    DEFAULT_CHANNEL_ID
                } else {
                    // If earlier version channel ID is not used
                    ""
                }
            // The notification is built inside a coroutine because the pack lookup through the
            // repository runs there.
            GlobalScope.launch {
                // If the pack is not found, no notification is posted and playNotification stays
                // unchanged.
                val pack = repository.getById(song.packId) ?: return@launch
                var remoteViews = RemoteViews(context.packageName, R.layout.notification_small)
                remoteViews.setTextViewText(R.id.notificationTitle, pack.name)
                remoteViews.setTextViewText(R.id.notificationText, song.name)
                // Tapping remove delivers an intent with ACTION_KEY set to REQUEST_REMOVE to
                // onStartCommand.
                val cancelIntent = PendingIntent.getService(
                    context, REQUEST_REMOVE,
                    Intent(context, AudioService::class.java).apply { putExtra(ACTION_KEY, REQUEST_REMOVE) },
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
                )
                remoteViews.setOnClickPendingIntent(R.id.notificationRemove, cancelIntent)


                val notification = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_app_icon)
                    .setContentIntent(pendingIntent)
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(remoteViews)
                    .setCustomBigContentView(remoteViews)
                    .build()
                if (needUpdate) {
                    (context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                        .notify(ONGOING_NOTIFICATION_ID, notification)
                } else {
                    (context as AudioService).startForeground(
                        ONGOING_NOTIFICATION_ID,
                        notification
                    )
                }
                // Recorded so stopAllMain knows there is a foreground notification to take down.
                playNotification = notification
            }
        }

        /**
         * Listeners added here stay on the main player until removed through removeListener;
         * onUnbind does not clear them.
         */
        fun addListener(listener: AnalyticsListener) {
            main.addAnalyticsListener(listener)
        }

        fun removeListener(listener: AnalyticsListener) {
            main.removeAnalyticsListener(listener)
        }

        /** Releases the main player; the service calls it once it is destroyed. */
        fun release() {
            main.release()
        }

        /**
         * Removes the notification along with foreground state only if one was posted.
         */
        fun stopAllMain() {
            main.stop()
            playNotification?.let {
                (context as AudioService).stopForeground(true)
                playNotification = null
            }
        }

        fun resumeMain() {
            if (!main.isPlaying) {
                main.play()
            }
        }

        fun pauseMain() {
            if (main.isPlaying) {
                main.pause()
            }
        }

        /**
         * Gives position and duration in milliseconds, or null whenever the player is not playing,
         * including while paused.
         */
        fun getSeek(): Pair<Long, Long>? {
            return if (main.isPlaying) {
                main.currentPosition to main.duration
            } else {
                null
            }
        }

        /**
         * progress is a fraction of the duration; for example 0.5 of 180000 ms seeks to 90000 ms.
         */
        fun seekTo(progress: Float) {
            main.seekTo((main.duration * progress).toLong())
        }

        /**
         * Does nothing on the last item.
         */
        fun playNext() {
            if (main.hasNext()) {
                main.next()
            }
        }

        /**
         * Does nothing on the first item.
         */
        fun playPrev() {
            if (main.hasPrevious()) {
                main.previous()
            }
        }

        fun hasNextTrack(): Boolean {
            return main.hasNext()
        }

        fun hasPreviousTrack(): Boolean {
            return main.hasPrevious()
        }

        /**
         * Null while paused, even if an item is loaded.
         */
        fun getMainTrack(): MediaItem? {
            return if (main.isPlaying) main.currentMediaItem else null
        }

        fun addCancelListener(listener: CancelListener) = cancelListeners.add(listener)

        fun removeCancelListener(listener: CancelListener) = cancelListeners.remove(listener)

        /**
         * Clears only the cancel listeners, not analytics listeners on the main player.
         */
        fun removeListeners() {
            cancelListeners.clear()
        }

        /**
         * Triggered by onStartCommand after the remove button stops playback.
         */
        fun notifyCancelListeners() {
            cancelListeners.forEach {
                it.onPlayCancel()
            }
        }
    }

    /**
     * Lazy so the binder is built on first use, after the injected soundsRepository declared below
     * can be resolved.
     */
    private val binder by lazy { AudioBinder(this, soundsRepository) }

    private val soundsRepository: SoundsRepository by inject()

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Only REQUEST_REMOVE is handled; any other value, including the default 0 when the extra is
     * missing, is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getIntExtra(ACTION_KEY, 0)?.let {
            when (it) {
                REQUEST_REMOVE -> {
                    binder.stopAllMain()
                    binder.notifyCancelListeners()
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Stops and releases the looping players before releasing the main player; the binder must not
     * be used afterwards.
     */
    override fun onDestroy() {
        binder.stopAllCirclePlaying()
        binder.release()
        super.onDestroy()
    }

    /**
     * Drops all cancel listeners once clients have unbound.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        binder.removeListeners()
        return super.onUnbind(intent)
    }
}
