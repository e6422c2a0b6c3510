/*
 * Robolectric tests of the pack screen and of playback through AudioService, against a backend
 * replacement that counts view and sleep events per pack. The playing song is read from the
 * service binder's main track tag, and screen state from the pack rows, the bottom sheet and the
 * notification. waitFor moves the looper clock, so ClockedAudioTrack lets songs progress and end.
 * settle runs pending work with the clock held still.
 */
package su.lanravio.sleepingsounds

import android.app.NotificationManager
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.SavedStateHandle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import su.lanravio.sleepingsounds.audio.AudioService
import su.lanravio.sleepingsounds.model.SongItem
import su.lanravio.sleepingsounds.repository.SoundsRepository
import su.lanravio.sleepingsounds.ui.MainActivity
import su.lanravio.sleepingsounds.ui.main.MainFragment
import su.lanravio.sleepingsounds.ui.main.MainViewModel
import su.lanravio.sleepingsounds.ui.pack.PackFragment
import su.lanravio.sleepingsounds.ui.pack.PackViewModel
import java.time.Duration

/**
 * Every test here plays audio through ClockedAudioTrack, so a song lasts as long as the looper
 * clock needs to pass its frames.
 */
@Config(shadows = [ClockedAudioTrack::class])
class PackPlayerTest : AppTest() {

    @Test
    fun packScreenShowsPackAndSendsViewAndSleepEvents() {
        launch()
        openPack(1)
        assertEquals("Ocean Dreams", text(R.id.name))
        waitFor("locked rows") { rowIcons() == listOf(R.drawable.ic_play_locked, R.drawable.ic_play_locked, R.drawable.ic_play_locked) }
        assertEquals("Unlock", text(R.id.play))
        // A sync that lands while the screen is open stores the songs again: the new rows stay locked.
        val shownRows = rows()
        runBlocking(Dispatchers.IO) { GlobalContext.get().get<SoundsRepository>().syncAllCategories() }
        // The identity check with !== sees newly built row views rather than the same rows
        // redrawn, while the count stays 3.
        waitFor("rows rebuilt") { rows().firstOrNull() !== shownRows[0] && rows().size == 3 }
        assertEquals(listOf(R.drawable.ic_play_locked, R.drawable.ic_play_locked, R.drawable.ic_play_locked), rowIcons())
        activity.onBackPressed()
        waitFor("grid") { activity.findViewById<View>(R.id.listOfSongs) == null }
        openPack(0)
        assertEquals(listOf("Fresh", "Light", "Forest Morning", "14m, Nature", "Birdsong and a light breeze through the trees."),
            listOf(R.id.moodLabel, R.id.dreamsLabel, R.id.name, R.id.description, R.id.aboutText).map { text(it) })
        assertEquals(listOf("01 Birds at Dawn", "02 Leaves in the Wind"),
            rows().map { "${it.findViewById<TextView>(R.id.index).text} ${it.findViewById<TextView>(R.id.songName).text}" })
        waitFor("image and view event") { view<ImageView>(R.id.bgImage).drawable != null && backend.viewCount(1) == 1 }

        view<View>(R.id.play).performClick()
        // Play posts one sleep event and shows the first song in the bottom sheet.
        waitFor("sleep event") { backend.sleepCount(1) == 1 && sheetText(R.id.songName) == "Birds at Dawn" }
        rows()[1].findViewById<View>(R.id.background).performClick()
        // Switching songs with the clock held still must not post a second sleep event, as the
        // next assertion checks.
        settle { sheetText(R.id.songName) == "Leaves in the Wind" }
        assertEquals("no second sleep event within 30 minutes", 1, backend.sleepCount(1))
        assertEquals(1, backend.viewCount(1))
    }

    @Test
    fun playAndPauseThroughTheService() {
        launch()
        openPack(0)
        view<View>(R.id.play).performClick()
        waitFor("playing") { playing() != null }
        assertEquals("Birds at Dawn", playing()!!.name)
        assertTrue(playing()!!.url!!.startsWith(backend.baseUrl()))
        settle { sheetText(R.id.packName) == "Forest Morning" && sheet<ImageView>(R.id.image).drawable != null }
        assertEquals(listOf(R.drawable.ic_pause, R.drawable.ic_button_small_play), rowIcons())
        assertEquals(View.VISIBLE, sheet<View>(R.id.pause).visibility)

        rows()[0].findViewById<View>(R.id.icon).performClick()
        // Pausing shows on the binder at once: playing() is null before the looper runs.
        assertNull("paused", playing())
        settle { rowIcons()[0] == R.drawable.ic_button_small_play && sheet<View>(R.id.play).visibility == View.VISIBLE }

        activity.onBackPressed()
        // Back from the pack screen collapses the sheet to its mini panel, faded fully in.
        waitFor("mini panel") { sheetBehavior().state == BottomSheetBehavior.STATE_COLLAPSED && sheet<View>(R.id.miniPanel).alpha == 1f }
        assertEquals(listOf("Birds at Dawn", "Forest Morning"), listOf(sheetText(R.id.miniSongName), sheetText(R.id.miniPackName)))
        waitFor("notification") { notification() != null }
        sheetBehavior().state = BottomSheetBehavior.STATE_HIDDEN
        settle { notification() == null }
    }

    @Test
    fun nextPreviousAndNotificationRemove() {
        launch()
        openPack(0)
        rows()[1].findViewById<View>(R.id.icon).performClick()
        waitFor("second song") { playing()?.name == "Leaves in the Wind" }
        // On the last of two songs previous is enabled and next disabled; the notification shows
        // the pack name, then the song name.
        settle { buttons() == listOf(true, false) && notificationTexts() == listOf("Forest Morning", "Leaves in the Wind") }
        assertEquals("Playback", app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(notification()!!.channelId).name)

        // fastForward is the previous button, as buttons() reads it: from the second song it goes
        // back to the first.
        sheet<View>(R.id.fastForward).performClick()
        settle { sheetText(R.id.songName) == "Birds at Dawn" && buttons() == listOf(false, true) && notificationTexts()[1] == "Birds at Dawn" }
        sheet<View>(R.id.nextButton).performClick()
        settle { sheetText(R.id.songName) == "Leaves in the Wind" && buttons() == listOf(true, false) }

        // The notification's RemoteViews are inflated into a throwaway FrameLayout so that its
        // remove button can be clicked.
        val remove = notification()!!.contentView.apply(app, FrameLayout(app)).findViewById<View>(R.id.notificationRemove)
        remove.performClick()
        // Drains the started-service queue and keeps the last intent, the one the remove button
        // sent; last() throws if nothing was started.
        val sent = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(AudioService.REQUEST_REMOVE, sent.getIntExtra(AudioService.ACTION_KEY, 0))
        // Robolectric does not deliver started-service intents, so the intent is handed to the
        // service by hand.
        audioService.onStartCommand(sent, 0, 1)
        settle { sheetBehavior().state == BottomSheetBehavior.STATE_HIDDEN && notification() == null }
        assertNull(playing())
        // The hidden sheet no longer takes back: it leaves the pack screen.
        activity.onBackPressed()
        settle { activity.findViewById<View>(R.id.listOfSongs) == null }
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetBehavior().state)
    }

    @Test
    fun nextSongPlaysOnItsOwnAndScreensFollow() {
        launch()
        openPack(0)
        view<View>(R.id.play).performClick()
        // Nothing taps the second song here: waitFor's clock steps let the first one end, and the
        // service, the sheet and the row icons must all move on to the second.
        waitFor("second song on its own") {
            playing()?.name == "Leaves in the Wind" && sheetText(R.id.songName) == "Leaves in the Wind" &&
                rowIcons() == listOf(R.drawable.ic_button_small_play, R.drawable.ic_pause)
        }
    }

    @Test
    fun closedAppLeavesThePlayingServiceAlone() {
        launch()
        openPack(0)
        view<View>(R.id.play).performClick()
        waitFor("playing") { playing() != null }
        val main = viewModel(MainFragment::class.java, MainViewModel::class.java)
        val pack = viewModel(PackFragment::class.java, PackViewModel::class.java)
        val song = pack.currentSong.value!!
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup() // opened again later
        // Captured after the activity is rebuilt; assertSame below needs this very object, so any
        // new emission fails the test.
        val position = main.trackPosition.value
        (audioService.onBind(null) as AudioService.AudioBinder).playNext()
        settle { playing()?.name == "Leaves in the Wind" }
        // Three seconds of clock give late updates time to reach the old view models, which must
        // keep the old song, position and current song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("Birds at Dawn", main.song.value?.name)
        assertSame("no position updates", position, main.trackPosition.value)
        assertEquals(song, pack.currentSong.value)
    }


    @Test
    fun sleepEventAgainOnlyAfterThirtyMinutes() {
        launch()
        waitFor("sync") { (activity.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0) > 0 }
        // Trace: a last sleep event 29 minutes ago is inside the 30-minute window, so no event is
        // sent; 31 minutes ago is outside it, so one event is sent, making the expected count 1.
        playPackWithLastSleep(minutesAgo = 29)
        playPackWithLastSleep(minutesAgo = 31)
        waitFor("sleep event") { backend.sleepCount(3) == 1 }
        // A half-second pause lets any extra sleep request reach the backend before the count is
        // checked again.
        Thread.sleep(500)
        assertEquals(1, backend.sleepCount(3))
    }

    /** A pack screen's view model restored from saved state whose last sleep event was that long ago. */
    private fun playPackWithLastSleep(minutesAgo: Long) {
        val koin = GlobalContext.get()
        // The restored state says the view and sleep events were already sent, the sleep one
        // minutesAgo minutes before now.
        val state = SavedStateHandle(mapOf(PackViewModel.VIEW_KEY to true, PackViewModel.SLEEP_KEY to true,
            PackViewModel.SLEEP_TIME_KEY to System.currentTimeMillis() - minutesAgo * 60_000))
        // Built by hand for pack id 3, with the activity-scoped audio service holder and four
        // dependencies taken from Koin.
        val viewModel = PackViewModel(activity.scope.get<MainActivity.AudioServiceHolder>(), state, 3L,
            koin.get(), koin.get(), koin.get(), koin.get())
        viewModel.pack.observe(activity) {}
        viewModel.payment.observe(activity) {}
        waitFor("pack") { viewModel.pack.value != null }
        viewModel.onPlayClicked(activity)
    }

    private fun openPack(position: Int) {
        // Waits until the grid has a child at that position, then clicks it and waits for song
        // rows and a pack name.
        waitFor("packs") { (activity.findViewById<RecyclerView>(R.id.list)?.childCount ?: 0) > position }
        view<RecyclerView>(R.id.list).getChildAt(position).performClick()
        waitFor("pack screen") { activity.findViewById<LinearLayout>(R.id.listOfSongs)?.childCount ?: 0 > 0 && text(R.id.name).isNotEmpty() }
    }

    private fun rows() = view<LinearLayout>(R.id.listOfSongs).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun rowIcons() = rows().map { shadowOf(it.findViewById<ImageView>(R.id.icon).drawable).createdFromResId }

    private fun <T : View> sheet(id: Int): T = view<View>(R.id.bottomSheet).findViewById(id)

    private fun sheetText(id: Int) = sheet<TextView>(id).text.toString()

    private fun sheetBehavior() = BottomSheetBehavior.from(view<View>(R.id.bottomSheet))

    /** Previous and next enabled. */
    private fun buttons() = listOf(sheet<View>(R.id.fastForward).isEnabled, sheet<View>(R.id.nextButton).isEnabled)

    /** The song the service is playing now, or null. */
    private fun playing() = (audioService.onBind(null) as AudioService.AudioBinder).getMainTrack()?.playbackProperties?.tag as SongItem?

    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AudioService.ONGOING_NOTIFICATION_ID)

    /**
     * Inflates the notification to read its title and text; the list is empty when there is no
     * notification.
     */
    private fun notificationTexts() = notification()?.contentView?.apply(app, FrameLayout(app))
        ?.let { listOf(it.findViewById<TextView>(R.id.notificationTitle).text, it.findViewById<TextView>(R.id.notificationText).text).map { t -> t.toString() } }
        ?: emptyList()

    /** Runs the main looper without moving the clock, so the player stays where it is. */
    private fun settle(condition: () -> Boolean) {
        // Fails after 15 s of wall time; idle() runs only tasks already due, leaving the clock
        // where it is.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out settling")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/**
 * Robolectric's AudioTrack counts every written frame as played at once, so a tone would end the
 * moment it is written; this one plays frames as the clock moves while playing, as a speaker does.
 */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    @field:RealObject private lateinit var track: AudioTrack
    /**
     * Frames counted as played so far, and the uptime of the previous head-position query.
     */
    private var played = 0L
    private var checked = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        // Frames advance by elapsed ms times sampleRate / 1000, only while playing and after a
        // first query: 100 ms at 44100 Hz adds 4410 frames.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && checked > 0) played += (now - checked) * track.sampleRate / 1000
        checked = now
        // Never past the frames written, which the base class reports as played, so the head stops
        // at the end of the written audio.
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}
