/*
 * Hosts the sleep screen: a horizontal category strip fed by the shared CategoriesViewModel, plus
 * child fragments built through a wrapping factory. The adapter is created once in onCreate and
 * attached to each new view in onViewCreated. The list observation is tied to the view lifecycle.
 */
package su.lanravio.sleepingsounds.ui.sleep

import android.os.Bundle
import android.view.View

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.support.MyFragmentFactory
import su.lanravio.sleepingsounds.support.PaddingItemDecoration
import su.lanravio.sleepingsounds.ui.packs.PacksFragment
import su.lanravio.sleepingsounds.utils.Logic

class SleepFragment : BaseFragment(R.layout.fragment_sleep),
    PacksFragment.ItemClickedListener {
    companion object {
        const val DETAILS_TAG = "details screen"
        const val FILTER_PADDING_HORIZONTAL = 8F
    }

    private lateinit var adapter: CategoriesAdapter
    private val viewModel: SleepViewModel by viewModel()
    private val sharedViewModel: CategoriesViewModel by sharedViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate rather than onViewCreated, so it is requested once per fragment
        // instance, not on each view recreation.
        viewModel.loadCategories()
        // The shared view model is the click listener, so category taps go straight to it.
        adapter = CategoriesAdapter(requireContext(), sharedViewModel)

        // Wraps the existing factory and gives it a bundle with "show favorites" set to false for
        // PacksFragment.
        childFragmentManager.fragmentFactory = MyFragmentFactory(
            fm = childFragmentManager.fragmentFactory,
            name = PacksFragment::class.java.name,
            args = bundleOf("show favorites" to false),
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.categories).apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            adapter = this@SleepFragment.adapter
            // The spacing is defined in dp and converted to pixels for the current display.
            addItemDecoration(
                PaddingItemDecoration(Logic.dpToPx(requireContext(), FILTER_PADDING_HORIZONTAL).toInt())
            )
        }
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed and
        // adds a new one with the next view.
        sharedViewModel.categories.observe(
            viewLifecycleOwner
        ) { adapter.submitList(it) }
    }

    /** The adapter outlives the view, so the list that leaves with the view lets go of it. */
    override fun onDestroyView() {
        requireView().findViewById<RecyclerView>(R.id.categories).adapter = null
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        injectRouter(viewModel)
    }

    override fun onSoundItemClicked(item: PackItem) = viewModel.onSoundItemClicked(item)
}
