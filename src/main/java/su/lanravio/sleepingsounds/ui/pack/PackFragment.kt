/*
 * Displays one sleep-sound pack: header texts and image, a numbered song list, a play-or-unlock
 * button, a favorite button and a bottom sheet that opens when a signed-out user taps favorite.
 * All state lives in PackViewModel, built lazily from the pack id in the arguments; onViewCreated
 * attaches LiveData observers that redraw parts of the screen on each emission, and
 * onActivityCreated then calls onCreated. Song rows carry their song id as the view tag, and
 * setTrackIcon uses that tag to choose the play or pause icon and the icon's tap action. Lock
 * state flows through unlockPackUi, which restyles the main button and then the row icons, while a
 * pack whose payable is false is kept unlocked.
 */
package su.lanravio.sleepingsounds.ui.pack

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.savedstate.SavedStateRegistryOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getDefaultScope
import org.koin.androidx.scope.ScopeActivity
import org.koin.androidx.viewmodel.ext.android.getStateViewModel
import org.koin.androidx.viewmodel.scope.emptyState
import org.koin.core.parameter.parametersOf
import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.model.Favorite
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.model.SongItem
import su.lanravio.sleepingsounds.support.Billing
import su.lanravio.sleepingsounds.support.OneShotPreDrawListener
import su.lanravio.sleepingsounds.ui.MainActivity
import su.lanravio.sleepingsounds.utils.Logic

/**
 * Fragment of sleeping pack page
 */
class PackFragment : BaseFragment(R.layout.fragment_pack) {
    /**
     * Resolved from the host activity's default Koin scope in onViewCreated.
     */
    private lateinit var billing: Billing
    /**
     * Behavior of the bottomSheetPanel view, assigned in onViewCreated; showAuthPanel and
     * backCallback read it, so they must not run before that.
     */
    private lateinit var bottomSheet: BottomSheetBehavior<View>

    /**
     * Read once and cached. A null arguments bundle makes the !! throw, while a bundle without
     * ID_ARG yields 0 from getLong.
     */
    private val packId: Long by lazy { arguments?.getLong(ID_ARG)!! }
    /**
     * This is only touched from main-thread lifecycle callbacks, so no synchronisation is used.
     * Called on the fragment as a SavedStateRegistryOwner so that each pack screen owns its view
     * model (Koin's Fragment overload would share the activity's one across packs).
     */
    private val viewModel: PackViewModel by lazy(LazyThreadSafetyMode.NONE) {
        (this as SavedStateRegistryOwner).getStateViewModel<PackViewModel>(state = emptyState()) {
            // Koin passes these to the PackViewModel definition by position, so the order, pack id
            // first and audio service holder second, has to match what that definition reads.
            parametersOf(
                packId,
                (requireActivity() as ScopeActivity).scope.get<MainActivity.AudioServiceHolder>()
            )
        }
    }

    private var isUnlocked = true

    /**
     * The fragment lifecycle calls this after onViewCreated, so the observers below are already
     * attached when onCreated runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.onCreated()
    }

    /**
     * Initialize main UI elements on screen & subscribe on viewModel's data
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is the first read of viewModel in the shown code, so the lazy block runs here and
        // requires the host activity to be a ScopeActivity.
        injectRouter(viewModel)

        // The cast throws ClassCastException if the host is not a ScopeActivity.
        billing = (requireActivity() as ScopeActivity).getDefaultScope().get()

        // Going through the activity's back handling means that while backCallback is registered,
        // the arrow hides the bottom sheet instead of leaving the screen.
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Initial listener only; every call to unlockPackUi replaces it with either the play or
        // the unlock handler.
        requireView().findViewById<MaterialButton>(R.id.play).setOnClickListener {
            viewModel.onPlayClicked(requireActivity())
        }

        // Each emission swaps the favorite button's listener: a non-null user toggles the
        // favorite, while a null user opens the bottom sheet instead.
        viewModel.user.observe(viewLifecycleOwner) {
            if (it != null) {
                requireView().findViewById<MaterialButton>(R.id.favorite).setOnClickListener {
                    viewModel.toggleFavorite()
                }
            } else {
                requireView().findViewById<MaterialButton>(R.id.favorite).setOnClickListener {
                    showAuthPanel()
                }
            }
        }

        viewModel.songs.observe(viewLifecycleOwner) {
            setSongs(it)
            // setSongs inflates fresh rows with default icons and no icon taps, so the current
            // selection and the lock state that the payment observer and setPack drew are
            // applied again.
            viewModel.currentSong.value?.let { it1 -> selectSong(it1) }
            viewModel.payment.value?.let { unlocked -> unlockPackUi(unlocked) }
            if (viewModel.pack.value?.payable == false) unlockPackUi(true)
        }

        // A null pack is ignored, so the header keeps whatever it last showed.
        viewModel.pack.observe(viewLifecycleOwner) {
            it?.let { it1 -> setPack(it1) }
        }

        // Each payment emission restyles the button and every row icon; a false arriving for a
        // free pack is dropped by the guard in unlockPackUi.
        viewModel.payment.observe(viewLifecycleOwner) {
            unlockPackUi(it)
        }

        // isPlaying is left at its default of true here, so a newly current song is drawn with the
        // pause icon whatever isPlaying holds until isPlaying emits.
        viewModel.currentSong.observe(viewLifecycleOwner) {
            selectSong(it)
        }

        viewModel.hasFavorite.observe(viewLifecycleOwner) {
            selectFavorite(it)
        }

        viewModel.isPlaying.observe(viewLifecycleOwner) {
            selectSong(viewModel.currentSong.value, it)
        }

        bottomSheet = BottomSheetBehavior.from(requireView().findViewById(R.id.bottomSheetPanel))
        bottomSheet.peekHeight = Logic.dpToPx(requireContext(), 75f).toInt()
        // Hideable is needed for STATE_HIDDEN to be allowed; the sheet starts hidden and is only
        // expanded by showAuthPanel.
        bottomSheet.isHideable = true
        bottomSheet.peekHeight = 1
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN

        bottomSheet.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Collapsing is turned straight into hiding, so the sheet only rests expanded or
                // hidden.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    this@PackFragment.bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
                }
                // Unregisters backCallback once the sheet is gone, returning back presses to
                // normal navigation.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    backCallback.remove()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
        })
        requireView().findViewById<ImageView>(R.id.bgImage).let { imageView ->
            val observer = imageView.viewTreeObserver
            observer.addOnPreDrawListener(
                OneShotPreDrawListener(imageView) { _, height ->
                    // Stretch the header stub so the list starts 250dp above the image bottom
                    val delta = height - Logic.dpToPx(requireContext(), 250f).toInt()
                    // Example: an image 900px tall with 250dp equal to 500px gives a 400px stub;
                    // an image shorter than 250dp leaves the stub at its layout height.
                    if (delta > 0) {
                        requireView().findViewById<View>(R.id.headerStub).layoutParams.height = delta
                        requireView().findViewById<View>(R.id.headerStub).requestLayout()
                    }
                },
            )
        }
    }

    /**
     * A null favorite means the pack is not a favorite: the icon and text go white with the
     * favorite label, otherwise favorite_color with the unfavorite label.
     */
    private fun selectFavorite(item: Favorite?) {
        if (item == null) {
            requireView().findViewById<MaterialButton>(R.id.favorite)
                .setIconTint(ColorStateList.valueOf(Color.WHITE))
            requireView().findViewById<MaterialButton>(R.id.favorite)
                .setTextColor(ColorStateList.valueOf(Color.WHITE))
            requireView().findViewById<MaterialButton>(R.id.favorite).setText(R.string.favorite)
        } else {
            requireView().findViewById<MaterialButton>(R.id.favorite).setIconTintResource(R.color.favorite_color)
            requireView().findViewById<MaterialButton>(R.id.favorite).setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.favorite_color
                )
            )
            requireView().findViewById<MaterialButton>(R.id.favorite).setText(R.string.unfavorite)
        }
    }

    /**
     * Visits every row in listOfSongs, so exactly the rows whose tag equals songId get the pause
     * state when isPlaying is true.
     */
    private fun selectSong(songId: Long?, isPlaying: Boolean = true) {
        Log.d("Dad", "selectSong with id: $songId")

        for (it in requireView().findViewById<LinearLayout>(R.id.listOfSongs).children) {
            setTrackIcon(it, songId, isPlaying)
        }
    }

    private fun setTrackIcon(view: View, songId: Long?, isPlaying: Boolean) {
        // The tag is compared with == (equals), so a boxed Long tag matches a songId of the same
        // value.
        val trackPlaying = view.tag == songId && isPlaying
        val icon = view.findViewById<ImageView>(R.id.icon)
        // The SongItem is looked up from the current songs value by the row's tag; if none
        // matches, tapping the play icon does nothing.
        val songItem = viewModel.songs.value?.firstOrNull { it.id == view.tag }

        Log.d("Dad", "listOfSongs has tag: ${view.tag}, trackPlaying: $trackPlaying")

        icon.setImageResource(
            if (!trackPlaying) R.drawable.ic_button_small_play else R.drawable.ic_pause
        )
        if (trackPlaying) {
            icon.setOnClickListener {
                viewModel.onPauseClicked()
            }
        } else {
            icon.setOnClickListener {
                songItem?.let {
                    viewModel.onSongClicked(requireActivity(), songItem)
                }
            }
        }
    }

    /**
     * Set correspond image, title and other data to UI
     */
    private fun setPack(pack: PackItem) {
        // Null mood or dreams shows as empty text, and surrounding whitespace is trimmed.
        requireView().findViewById<TextView>(R.id.moodLabel).text = pack.mood?.trim() ?: ""
        requireView().findViewById<TextView>(R.id.dreamsLabel).text = pack.dreams?.trim() ?: ""
        requireView().findViewById<TextView>(R.id.name).text = pack.name?.trim()
        // pack.duration divided by 60 plus an m suffix fills the first placeholder of
        // songs_duration, and a null firstCategory fills the second with an empty string.
        requireView().findViewById<TextView>(R.id.description).text = getString(
            R.string.songs_duration,
            "${pack.duration / 60}m", pack.firstCategory ?: "",
        )
        requireView().findViewById<TextView>(R.id.aboutText).text = pack.description
        // Without an image URL, bgImage keeps its current content; otherwise Glide cross-fades the
        // new image in.
        pack.imageUrl?.let {
            Glide.with(this).load(it)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(requireView().findViewById<ImageView>(R.id.bgImage))
        }
        // Only an explicit false unlocks here; packs with payable true or null wait for the
        // payment observer.
        if (pack.payable == false) unlockPackUi(true)
    }

    fun unlockPackUi(unlocked: Boolean) {
        // A free pack (payable explicitly false) is never drawn locked. A pack that is not yet
        // loaded, or has null payable, falls through.
        if (!unlocked && viewModel.pack.value?.payable == false) return
        // Unlocked shows a blue Play button that starts playback; locked shows an orange Unlock
        // button that calls onUnlockClicked.
        if (unlocked) {
            requireView().findViewById<MaterialButton>(R.id.play).text =
                getString(R.string.play)
            requireView().findViewById<MaterialButton>(R.id.play).icon =
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_play)
            requireView().findViewById<MaterialButton>(R.id.play).backgroundTintList =
                ContextCompat.getColorStateList(requireContext(), R.color.dialog_blue_button)
            requireView().findViewById<MaterialButton>(R.id.play).setOnClickListener {
                viewModel.onPlayClicked(requireActivity())
            }
        } else {
            requireView().findViewById<MaterialButton>(R.id.play).text =
                getString(R.string.unlock)
            requireView().findViewById<MaterialButton>(R.id.play).icon =
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_unlock)
            requireView().findViewById<MaterialButton>(R.id.play).backgroundTintList =
                ContextCompat.getColorStateList(requireContext(), R.color.dialog_orange_button)
            requireView().findViewById<MaterialButton>(R.id.play).setOnClickListener {
                viewModel.onUnlockClicked(requireActivity())
            }
        }
        // The rows always follow the same state as the button.
        setSongsUnlocked(unlocked)
    }

    /**
     * Rebuilds the whole list on each call; a null list leaves it empty.
     */
    private fun setSongs(list: List<SongItem>?) {
        requireView().findViewById<LinearLayout>(R.id.listOfSongs).removeAllViews()
        list?.forEachIndexed { i, songItem ->
            requireView().findViewById<LinearLayout>(R.id.listOfSongs).addView(
                buildSongView(i, songItem, i == list.lastIndex),
            )
        }
    }

    private fun setSongsUnlocked(unlocked: Boolean) {
        Log.d(
            "Dad",
            "setSongsUnlocked: $unlocked, currentSong: ${viewModel.currentSong.value}, isPlaying: ${viewModel.isPlaying.value}"
        )
        if (unlocked) {
            requireView().findViewById<LinearLayout>(R.id.listOfSongs).children.forEach {
                setTrackIcon(
                    it,
                    viewModel.currentSong.value ?: 0L,
                    viewModel.isPlaying.value ?: false
                )
            }
        } else {
            // Only the icon image changes here; one Drawable instance is set on every row.
            val imageRes = ContextCompat.getDrawable(requireContext(), R.drawable.ic_play_locked)
            requireView().findViewById<LinearLayout>(R.id.listOfSongs).children.forEach {
                it.findViewById<ImageView>(R.id.icon).setImageDrawable(imageRes)
            }
        }
    }


    /**
     * The tap target is the row's background child, not the row root.
     */
    private fun View.backgroundOnClick(onClick: () -> Unit) {
        findViewById<View>(R.id.background).setOnClickListener { onClick() }
    }

    /**
     * Build and constructing song UI element via inflating xml layout
     */
    private fun buildSongView(index: Int, songItem: SongItem, isLast: Boolean): View {
        // The layout depends on position: a single song uses list_item_song_last, the first of
        // several uses list_item_song, a middle row uses list_item_song_with_separator, and the
        // last of several uses list_item_song_with_separator_last. With three songs, indices 0, 1
        // and 2 get list_item_song, with_separator and with_separator_last.
        val root =
            if (index == 0 && isLast) R.layout.list_item_song_last else if (index == 0) R.layout.list_item_song else if (!isLast) R.layout.list_item_song_with_separator
            else R.layout.list_item_song_with_separator_last
        // The parent supplies layout params, but attachToRoot is false because setSongs adds the
        // view itself.
        val song = LayoutInflater.from(requireContext()).inflate(
            root, requireView().findViewById<LinearLayout>(R.id.listOfSongs), false)
        // Numbers are one-based and padded to two digits, so index 0 shows 01 and index 11 shows
        // 12, formatted for the default locale.
        song.findViewById<TextView>(R.id.index)
            .text = NumberFormat.getInstance().apply {
            minimumIntegerDigits = 2
        }.format(index + 1)
        song.findViewById<TextView>(R.id.songName).text = songItem.name
        song.backgroundOnClick {
            viewModel.onSongClicked(requireActivity(), songItem)
        }
        // The tag is the key that setTrackIcon compares with the current song id and uses to find
        // this SongItem again.
        song.tag = songItem.id
        return song
    }


    /**
     * Enabled from construction but only active while registered; it is removed when the sheet
     * reaches STATE_HIDDEN.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    private fun showAuthPanel() {
        // Called only from the favorite listener set when the user is null.
        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        // Each call adds the callback again. A single remove() on hide drops every registration,
        // and each one ends with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
    }


    companion object {
        /**
         * Arguments key under which the caller must put the pack id as a Long.
         */
        const val ID_ARG = "pack item id"
    }
}
