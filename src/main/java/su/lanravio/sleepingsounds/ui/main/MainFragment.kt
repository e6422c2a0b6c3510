/*
 * Hosts the app's nested navigation and a bottom-sheet player that mirrors the playback LiveData
 * of MainViewModel. onActivityCreated hands the inner NavController and this fragment to
 * MainActivity, sizes and hides the sheet, subscribes to playback state and binds the player
 * controls. The sheet callback keeps a bottom spacer, the mini panel's fade and back-press
 * handling in step with the sheet's state. Playback shows the sheet: showPlayPanel expands it and
 * starts the songs, isPlaying true reveals a hidden sheet as collapsed, and hiding the sheet stops
 * the songs.
 */
package su.lanravio.sleepingsounds.ui.main

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.LazyThreadSafetyMode
import org.koin.androidx.scope.ScopeActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.model.SongItem
import su.lanravio.sleepingsounds.support.OnSeekBarChangeListenerAdapter
import su.lanravio.sleepingsounds.ui.MainActivity
import su.lanravio.sleepingsounds.utils.Logic
import java.text.NumberFormat

class MainFragment: BaseFragment(R.layout.fragment_main) {

    private lateinit var bottomSheetControl: BottomSheetBehavior<View>
    /**
     * Built lazily with the AudioServiceHolder taken from the activity's Koin scope, so the host
     * activity must be a ScopeActivity and the first access must happen while the fragment is
     * attached.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getViewModel<MainViewModel> {
            parametersOf(
                (requireActivity() as ScopeActivity).scope.get<MainActivity.AudioServiceHolder>()
            )
        }
    }
    /**
     * Non-null only while a back press should collapse the expanded sheet; it is cleared on
     * collapse, on hide, by the callback itself and in onStop, so at most one callback is
     * registered at a time.
     */
    private var backCallback: HidePanelCallback? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        injectRouter(viewModel)
        // The cast throws if the container in the layout is not a NavHostFragment.
        val navHostFragment: NavHostFragment = childFragmentManager.findFragmentById(R.id.fragmentContainer) as NavHostFragment
        val navController = navHostFragment.navController

        (requireActivity() as MainActivity).setNavController(navController)
        (requireActivity() as MainActivity).setPlayerNavigation(this)

        val navView: BottomNavigationView = requireView().findViewById(R.id.bottomNavigation)
        navView.setupWithNavController(navController)

        // Sizes the sheet to the screen height minus 56dp, so even when expanded it leaves a 56dp
        // strip at the top of the screen.
        requireView().findViewById<View>(R.id.bottomSheet).layoutParams.height = resources
            .displayMetrics
            .heightPixels - Logic.dpToPx(requireContext(), 56f).toInt()

        bottomSheetControl = BottomSheetBehavior.from(requireView().findViewById<View>(R.id.bottomSheet))
        bottomSheetControl.peekHeight = Logic.dpToPx(requireContext(), 75f).toInt()
        bottomSheetControl.isHideable = true
        // The sheet starts hidden; the isPlaying observer or showPlayPanel brings it into view.
        bottomSheetControl.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetControl.addBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
            // Equals the peek height, so the spacer below the content reserves exactly the space
            // the collapsed sheet covers.
            private val size = Logic.dpToPx(requireContext(), 75f).toInt()
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                Log.d("Dad", "onStateChanged: $newState")
                when(newState) {
                    // Swiping the sheet away stops playback, and the spacer is removed because
                    // nothing covers the content any more.
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        requireView().findViewById<View>(R.id.bottomStub).visibility = View.GONE
                        requireView().findViewById<View>(R.id.bottomStub).layoutParams.height = size
                        viewModel.stopSongs()
                    }
                    // The collapsed state restores the spacer and fades the mini panel in over 300
                    // ms; the end action pins the alpha at 1 after the animation.
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        requireView().findViewById<View>(R.id.bottomStub).visibility = View.VISIBLE
                        requireView().findViewById<View>(R.id.bottomStub).layoutParams.height = size
                        requireView().findViewById<ConstraintLayout>(R.id.miniPanel).animate()
                            .alpha(1f)
                            .setDuration(300)
                            .withEndAction {
                                requireView().findViewById<ConstraintLayout>(R.id.miniPanel).alpha = 1f
                            }
                            .start()
                    }
                }
                // In every other state the mini panel is hidden at once, so it never overlaps the
                // full panel.
                if (newState != BottomSheetBehavior.STATE_COLLAPSED)
                    requireView().findViewById<ConstraintLayout>(R.id.miniPanel).alpha = 0f
                // The null check stops a second callback being added when the sheet reports the
                // expanded state again.
                if (newState == BottomSheetBehavior.STATE_EXPANDED && backCallback == null) {
                    backCallback = HidePanelCallback()
                    requireActivity().onBackPressedDispatcher.addCallback(backCallback as HidePanelCallback)
                }
                // Collapsing or hiding drops the callback so back works normally again.
                if ((newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) && backCallback != null) {
                    backCallback?.remove()
                    backCallback = null
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                Log.d("Dad", "onSlide: $slideOffset")
                // Between collapsed (0) and hidden (-1) the spacer shrinks as size * (1 + offset);
                // for example, with size 225 px and an offset of -0.4 it becomes 135 px.
                // requestLayout is needed because changing layoutParams alone does not trigger a
                // new layout pass.
                if (slideOffset < 0) {// minimized -> shrinking minimized
                    requireView().findViewById<View>(R.id.bottomStub).layoutParams.height = (size + size * slideOffset).toInt()
                    requireView().findViewById<View>(R.id.bottomStub).requestLayout()
                } else {
                    // Between collapsed (0) and expanded (1) the views of the full panel fade in
                    // as the offset grows.
                    bottomSheet.findViewById<View>(R.id.topArrow).alpha = slideOffset
                    bottomSheet.findViewById<View>(R.id.image).alpha = slideOffset
                    bottomSheet.findViewById<View>(R.id.packName).alpha = slideOffset
                    bottomSheet.findViewById<View>(R.id.songName).alpha = slideOffset
                }
                // Any movement away from the collapsed position hides the mini panel; the alpha
                // check skips setting a value it already has.
                if (slideOffset != 0f && requireView().findViewById<ConstraintLayout>(R.id.miniPanel).alpha != 0f)
                    requireView().findViewById<ConstraintLayout>(R.id.miniPanel).alpha = 0f
            }

        })

        // Hiding the sheet also triggers the hidden branch of onStateChanged, which stops the
        // songs.
        viewModel.isCanceled.observe(viewLifecycleOwner, { isCanceled ->
            if (isCanceled) {
                if (bottomSheetControl.state != BottomSheetBehavior.STATE_HIDDEN)
                    bottomSheetControl.state = BottomSheetBehavior.STATE_HIDDEN
            }
        })
        viewModel.isPlaying.observe(viewLifecycleOwner, { isPlaying ->
            // show control
            if (isPlaying) {
                if (bottomSheetControl.state == BottomSheetBehavior.STATE_HIDDEN)
                    bottomSheetControl.state = BottomSheetBehavior.STATE_COLLAPSED
            }

            // Play becomes GONE while Pause only becomes INVISIBLE, so Pause keeps its place in
            // the layout.
            requireView().findViewById<View>(R.id.bottomSheet).findViewById<View>(R.id.play).visibility = if (!isPlaying) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.bottomSheet).findViewById<View>(R.id.pause).visibility = if (!isPlaying) View.INVISIBLE else View.VISIBLE
            requireView().findViewById<View>(R.id.bottomSheet).findViewById<View>(R.id.miniPlay).visibility = if (!isPlaying) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.bottomSheet).findViewById<View>(R.id.miniPause).visibility = if (isPlaying) View.VISIBLE else View.INVISIBLE
        })
        viewModel.trackPosition.observe(viewLifecycleOwner, { info ->
            val seek = info.seek
            val duration = info.duration
            if (seek != null && duration != null) {
                // Scales the position to thousandths of the track and subtracts 1; for example,
                // seek 30 of duration 120 gives 250 - 1 = 249. The seek listener below divides by
                // 999 to map back.
                requireView().findViewById<SeekBar>(R.id.panelProgress).progress = ((seek.toFloat() * 1000f) / duration.toFloat()).toInt() - 1
                viewModel.song.value?.apply {
                    // Rescales the seek into the song's own duration by multiplying before
                    // dividing; for example, seek 30000 of 120000 with a song duration of 120
                    // gives position 30, shown as 00:30, and 01:30 remains.
                    val position = seek * this.duration / duration
                    requireView().findViewById<TextView>(R.id.timeStart).text = formatSeconds(position)
                    requireView().findViewById<TextView>(R.id.timeEnd).text = formatSeconds(this.duration - position)
                }
            } else {
                // Without both values the bar and both time labels reset to zero.
                requireView().findViewById<SeekBar>(R.id.panelProgress).progress = 0
                requireView().findViewById<TextView>(R.id.timeStart).text = formatSeconds(0)
                requireView().findViewById<TextView>(R.id.timeEnd).text = formatSeconds(0)
            }
        })
        viewModel.song.observe(viewLifecycleOwner, {
            requireView().findViewById<View>(R.id.bottomSheet).findViewById<TextView>(R.id.songName).text = it.name
            requireView().findViewById<View>(R.id.bottomSheet).findViewById<TextView>(R.id.miniSongName).text = it.name
        })
        viewModel.pack.observe(viewLifecycleOwner, {
            requireView().findViewById<View>(R.id.bottomSheet).findViewById<TextView>(R.id.packName).text = it.name
            requireView().findViewById<View>(R.id.bottomSheet).findViewById<TextView>(R.id.miniPackName).text = it.name
            // The pack's imageUrl goes into the large image and its coverUrl into the mini image,
            // both with 16dp rounded corners.
            Glide.with(requireView().findViewById<View>(R.id.bottomSheet))
                .load(it.imageUrl)
                .transform(RoundedCorners(requireView().findViewById<ImageView>(R.id.image).context
                    .let { context ->
                        Logic.dpToPx(context, 16f).toInt()
                     }))
                .into(requireView().findViewById<View>(R.id.bottomSheet).findViewById<ImageView>(R.id.image))
            Glide.with(requireView().findViewById<View>(R.id.bottomSheet))
                .load(it.coverUrl)
                .transform(RoundedCorners(requireView().findViewById<ImageView>(R.id.image).context
                    .let { context ->
                        Logic.dpToPx(context, 16f).toInt()
                     }))
                .into(requireView().findViewById<View>(R.id.bottomSheet).findViewById<ImageView>(R.id.miniImage))


        })

        // leftButton is the previous-track control: its clicks call playPrev.
        val leftButton = requireView().findViewById<View>(R.id.bottomSheet).findViewById<ImageView>(R.id.fastForward)
        val rightButton = requireView().findViewById<View>(R.id.bottomSheet).findViewById<ImageView>(R.id.nextButton)

        val miniNext = requireView().findViewById<View>(R.id.bottomSheet).findViewById<ImageView>(R.id.miniNext)
        // On the first track the greyed icon is shown and the button is disabled.
        viewModel.isFirstTrack.observe(viewLifecycleOwner, { isFirstTrack ->
            Glide.with(requireView().findViewById<View>(R.id.bottomSheet))
                .load(if (isFirstTrack) R.drawable.ic_fast_forward else R.drawable.ic_fast_forward_prev).into(leftButton)
            leftButton.isEnabled = !isFirstTrack
        })
        // On the last track both next controls show grey icons and are disabled.
        viewModel.isLastTrack.observe(viewLifecycleOwner, { isLastTrack ->
            Glide.with(requireView().findViewById<View>(R.id.bottomSheet))
                .load(if (isLastTrack) R.drawable.ic_fast_forward_next_grey else R.drawable.ic_fast_forward_next).into(rightButton)
            Glide.with(requireView().findViewById<View>(R.id.bottomSheet))
                .load(if (isLastTrack) R.drawable.ic_mini_fast_forward_grey else R.drawable.ic_mini_fast_forward).into(miniNext)
            rightButton.isEnabled = !isLastTrack
            miniNext.isEnabled = !isLastTrack
        })
        requireView().findViewById<View>(R.id.bottomSheet).findViewById<View>(R.id.play).setOnClickListener {
            viewModel.resumePlaying()
        }
        requireView().findViewById<View>(R.id.bottomSheet).findViewById<View>(R.id.pause).setOnClickListener {
            viewModel.pausePlaying()
        }
        requireView().findViewById<View>(R.id.bottomSheet).findViewById<View>(R.id.miniPlay).setOnClickListener {
            viewModel.resumePlaying()
        }
        requireView().findViewById<View>(R.id.bottomSheet).findViewById<View>(R.id.miniPause).setOnClickListener {
            viewModel.pausePlaying()
        }
        requireView().findViewById<View>(R.id.bottomSheet).findViewById<View>(R.id.miniNext).setOnClickListener {
            viewModel.playNext()
        }
        // only user-initiated changes seek the track
        requireView().findViewById<View>(R.id.bottomSheet).findViewById<SeekBar>(R.id.panelProgress).setOnSeekBarChangeListener(
            OnSeekBarChangeListenerAdapter { progress, fromUser -> if (fromUser) viewModel.onProgressChanged(progress.toFloat() / 999f) }
        )

        rightButton.setOnClickListener {
            viewModel.playNext()
        }
        leftButton.setOnClickListener {
            viewModel.playPrev()
        }
        // Called only after every observer and listener is in place.
        viewModel.created()
    }


    override fun onStop() {
        super.onStop()
        // After the fragment returns with the sheet still expanded, back no longer collapses the
        // sheet until it reaches the expanded state again.
        backCallback?.remove()
        backCallback = null
    }

    /**
     * Needs onActivityCreated to have run first, because bottomSheetControl is lateinit; calling
     * this earlier throws UninitializedPropertyAccessException.
     */
    fun showPlayPanel(initTrack: Int, songs: List<SongItem>) {
        bottomSheetControl.state = BottomSheetBehavior.STATE_EXPANDED
        viewModel.playSongs(initTrack, songs)
    }

    fun pausePlaying() {
        viewModel.pausePlaying()
    }

    private fun formatSeconds(time: Long): String {
        // A new formatter is built on each call; it uses the default locale and pads each part to
        // at least two digits.
        val formatter = NumberFormat.getInstance().apply {
            minimumIntegerDigits = 2
        }
        // Splits whole seconds into minutes and seconds; for example, 125 gives "02:05". Minutes
        // are not wrapped into hours, so 3725 gives "62:05".
        return "${formatter.format((time) / 60)}:${formatter.format((time) % 60)}"
    }

    /**
     * Enabled from construction, so a registered instance intercepts back at once; it collapses
     * the sheet, unregisters itself and clears the fragment's reference to it.
     */
    inner class HidePanelCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            bottomSheetControl.state = BottomSheetBehavior.STATE_COLLAPSED
            this.remove()
            backCallback = null
        }
    }

    companion object {
        const val SLEEP_TAG = "sleep"
    }
}
