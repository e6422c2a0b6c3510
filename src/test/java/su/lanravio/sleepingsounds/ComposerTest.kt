/*
 * Robolectric tests of the composer screen and of ComposerRepository's selection rules. A sound
 * counts as playing while its AudioTrack received data in the last 300 ms, as recorded by a
 * ShadowAudioTrack listener. Live ExoPlayer playback threads are counted before and after to show
 * that players are let go. The screen test taps tiles in four rows and checks sounds, checked
 * tiles and colours; the repository test selects items directly.
 */
package su.lanravio.sleepingsounds

import android.graphics.drawable.GradientDrawable
import android.media.AudioTrack
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodecList
import su.lanravio.sleepingsounds.repository.ComposerRepository
import su.lanravio.sleepingsounds.ui.composer.model.ComposerItem
import java.util.concurrent.ConcurrentHashMap

class ComposerTest : AppTest() {
    /**
     * One entry per track holding the uptime of its latest write; the listener can write from
     * player threads while the test thread reads, hence the concurrent map.
     */
    private val lastWrite = ConcurrentHashMap<AudioTrack, Long>()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { track, _, _ -> lastWrite[track] = SystemClock.uptimeMillis() }
    private val rows = listOf(R.id.listChild, R.id.listNature, R.id.listAnimals, R.id.listIndustrial)

    /**
     * The listener list is static in ShadowAudioTrack, so it is removed after every test.
     */
    @After
    fun removeSpeaker() = ShadowAudioTrack.removeAudioDataListener(speaker)

    @Test
    fun tapsLoopSoundsAndLeavingStopsThem() {
        ShadowAudioTrack.addAudioDataListener(speaker)
        // A phone decodes the asset MP3s; Robolectric lists no decoder until given one (it passes bytes through).
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 22050, 1)).build()).build())
        // ExoPlayer caches the decoders it has looked up, so the cache is cleared for the added
        // decoder to be found.
        MediaCodecUtil.clearDecoderInfoCache()
        launch()
        activity.findViewById<View>(R.id.composerFragment).performClick()
        waitFor("composer") { rows.all { activity.findViewById<RecyclerView>(it)?.childCount ?: 0 > 0 } }
        assertEquals(listOf("Woman's voice", "Rain", "Birds", "Train"), rows.map { tile(it, 0).findViewById<TextView>(R.id.name).text })
        assertEquals(listOf(R.drawable.ic_c_girl, R.drawable.ic_c_rainwater_catchment, R.drawable.ic_c_bird, R.drawable.ic_c_high_speed_train),
            rows.map { shadowOf(tile(it, 0).findViewById<ImageView>(R.id.image).drawable).createdFromResId })

        // Player threads already alive are counted first, so the final wait expects only the ones
        // started by these taps to end.
        val players = playerThreads()
        tile(R.id.listNature, 0).performClick()
        tile(R.id.listAnimals, 1).performClick()
        waitFor("two sounds") { soundsPlaying() == 2 && selected(R.id.listNature) == listOf(0) && selected(R.id.listAnimals) == listOf(1) }
        assertEquals(color(R.color.composer_item_green), tileColor(R.id.listNature, 0))
        assertEquals(color(R.color.composer_item_orange), tileColor(R.id.listAnimals, 1))

        tile(R.id.listNature, 0).performClick()
        // Tapping a selected tile again deselects it and stops only its sound.
        waitFor("one sound") { soundsPlaying() == 1 && selected(R.id.listNature).isEmpty() }

        activity.findViewById<View>(R.id.sleepFragment).performClick()
        // Switching to the sleep tab must silence every sound and bring the count of live playback
        // threads back to the baseline.
        waitFor("silence and players let go") { soundsPlaying() == 0 && playerThreads() == players }
    }

    @Test
    fun selectKeepsOneItemPerRowAndTogglesIt() {
        val repository = GlobalContext.get().get<ComposerRepository>()
        fun select(row: List<ComposerItem>?, index: Int) {
            repository.select(row!![index])
            // Runs pending main-looper work so the row's LiveData value reflects the selection
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun nature() = repository.natureItemsData.value!!.map { it.selected }

        // Trace on the five nature items: selecting 0 checks only 0, selecting 2 moves the check
        // to 2, a child-row selection leaves nature alone, and selecting 2 again clears the row.
        select(repository.natureItemsData.value, 0)
        assertEquals(listOf(true, false, false, false, false), nature())
        select(repository.natureItemsData.value, 2)
        assertEquals(listOf(false, false, true, false, false), nature())
        select(repository.childItemsData.value, 1)
        assertEquals(listOf(false, true, false), repository.childItemsData.value!!.map { it.selected })
        assertEquals("other rows keep theirs", listOf(false, false, true, false, false), nature())
        select(repository.natureItemsData.value, 2)
        assertEquals(listOf(false, false, false, false, false), nature())
    }

    private fun tile(row: Int, index: Int): View = view<RecyclerView>(row).getChildAt(index)

    private fun selected(row: Int) = view<RecyclerView>(row).let { list ->
        (0 until list.childCount).filter { list.getChildAt(it).findViewById<CheckedTextView>(R.id.topView).isChecked }
    }

    /**
     * background.current is the drawable for the view's current state; it is cast to
     * GradientDrawable and its colour list's default is compared.
     */
    private fun tileColor(row: Int, index: Int) =
        (tile(row, index).findViewById<View>(R.id.topView).background.current as GradientDrawable).color!!.defaultColor

    private fun color(id: Int) = ContextCompat.getColor(app, id)

    private fun playerThreads() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }

    /** Sounds whose audio reached the speaker in the last 300 ms. */
    private fun soundsPlaying() = lastWrite.values.count { it > SystemClock.uptimeMillis() - 300 }
}
