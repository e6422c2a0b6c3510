package su.lanravio.sleepingsounds.ui.favorite

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import org.koin.androidx.viewmodel.ext.android.viewModel
import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.support.MyFragmentFactory
import su.lanravio.sleepingsounds.ui.packs.PacksFragment

/**
 * Hosts a PacksFragment limited to favorites and receives its item clicks through
 * ItemClickedListener.
 */
class FavoriteFragment : BaseFragment(R.layout.fragment_favorites), PacksFragment.ItemClickedListener {

    private val viewModel: FavoriteViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // init fragment factory to pass params to PacksFragment
        // (show only favorites)
        childFragmentManager.fragmentFactory =
            MyFragmentFactory(
                childFragmentManager.fragmentFactory,
                PacksFragment::class.java.name,
                bundleOf(
                    "show favorites" to true
                )
            )

        // sync favorite repository
        viewModel.syncFavorites()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<ImageView>(R.id.back).setOnClickListener {
            // The back icon reuses the activity's back handling.
            requireActivity().onBackPressed()
        }
    }

    /**
     * The router is injected once the activity exists; before that, the view model's router is
     * null and navigation is skipped.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        injectRouter(viewModel)
    }

    override fun onSoundItemClicked(item: PackItem) {
        viewModel.onPackItemClicked(item)
    }
}
