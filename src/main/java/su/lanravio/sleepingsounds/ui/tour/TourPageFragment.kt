/*
 * Shows one tour page. It reads the Page that the tour adapter put in its arguments, then sets the
 * image, title and text from the resource ids. For a small page it first cuts the image height
 * down to SMALL_HEIGHT dp, converted to pixels.
 */
package su.lanravio.sleepingsounds.ui.tour

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.utils.Logic

class TourPageFragment : BaseFragment(R.layout.fragment_tour_first) {

    companion object {
        const val PAGE_ARG = "page data"
        const val SMALL_HEIGHT = 120f
    }

    private val page by lazy {
        // Lazy, so the arguments are read on first use in onViewCreated. A missing PAGE_ARG makes
        // the cast throw.
        arguments?.getSerializable(PAGE_ARG) as TourFragment.Page
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (page.small) {
            val imageLayoutParams =
                requireView().findViewById<ImageView>(R.id.image).layoutParams
            // The new height is written into the existing layout params before the image is set,
            // so the first layout already uses the reduced height.
            imageLayoutParams.height = Logic.dpToPx(requireContext(), SMALL_HEIGHT).toInt()

        }
        requireView().findViewById<ImageView>(R.id.image).apply {
            setImageResource(page.image)
        }

        requireView().findViewById<TextView>(R.id.title).apply {
            setText(page.title)
        }

        requireView().findViewById<TextView>(R.id.text).apply {
            setText(page.text)
        }
    }
}
