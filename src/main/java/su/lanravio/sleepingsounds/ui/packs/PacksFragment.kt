/*
 * Shows PackItem entries in a two-column grid, for one category or for favorites, and forwards
 * clicks on items out of the fragment. The fragment arguments are read lazily and passed to
 * PacksViewModel. Its sounds LiveData goes into the adapter and decides whether the empty view
 * shows. Category picks come from a CategoriesViewModel shared through the activity and are passed
 * to loadCategory. Pull-to-refresh goes through refreshResult. The adapter is built in onCreate,
 * so it already exists when onViewCreated attaches it, and it outlives each view.
 */
package su.lanravio.sleepingsounds.ui.packs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import kotlinx.android.synthetic.main.fragment_packs.*

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.ui.sleep.CategoriesViewModel
import su.lanravio.sleepingsounds.utils.Logic

class PacksFragment : BaseFragment(R.layout.fragment_packs) {

    /**
     * Set once in onCreate and reused by every later view, so it keeps its submitted list when the
     * view is rebuilt.
     */
    private lateinit var adapter: Adapter
    /**
     * Missing arguments or a missing key both give false, so by default a category is shown, not
     * favorites.
     */
    private val showFavorites by lazy {
        arguments?.getBoolean(SHOW_FAVORITES_ARG) ?: false
    }
    /**
     * Without the argument this falls back to DEFAULT_CATEGORY.
     */
    private val category by lazy {
        arguments?.getString(CATEGORY_ARG) ?: DEFAULT_CATEGORY
    }
    /**
     * Koin builds the view model with showFavorites and category as parameters. Touching it first
     * forces both lazy reads, so the arguments must already be set by then.
     */
    private val viewModel by viewModel<PacksViewModel> {
        parametersOf(showFavorites, category)
    }
    /**
     * Scoped to the activity, so a category chosen by another fragment on the same activity
     * reaches this one.
     */
    private val sharedViewModel by sharedViewModel<CategoriesViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = Adapter(requireContext(), object : Adapter.ItemClickListener {
            override fun onPlayClicked(item: PackItem) {
                viewModel.onPlayClicked(item)
            }

            // The cast fails on click unless this fragment sits inside a parent that implements
            // ItemClickedListener.
            override fun onItemClicked(item: PackItem) {
                (parentFragment as ItemClickedListener).onSoundItemClicked(item)
            }

        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        injectRouter(viewModel)
        list.layoutManager = GridLayoutManager(requireActivity(), GRID_COLUMNS_COUNT)
        list.adapter = adapter

        // The first emission hides the progress for good. An empty list swaps the grid's content
        // for the empty view.
        viewModel.sounds.observe(viewLifecycleOwner) { packs ->
            progress.visibility = View.GONE
            adapter.submitList(packs)
            showEmptyView(packs.isEmpty())
        }

        // The id is asserted non-null, so a null selection throws here.
        sharedViewModel.selectedCategory.observe(viewLifecycleOwner) { id ->
            viewModel.loadCategory(id!!)
        }

        refresher.setOnRefreshListener {
            viewModel.onStartRefreshing()
            // Only a non-null result is handled. It stops the spinner, may show the toast, and
            // then asks the view model to clear the result. The last pull's observer replaces
            // the earlier ones.
            viewModel.refreshResult.removeObservers(viewLifecycleOwner)
            viewModel.refreshResult.observe(viewLifecycleOwner) { isRefreshed ->
                if (isRefreshed != null) {
                    refresher.isRefreshing = false
                    if (isRefreshed)
                        Toast.makeText(
                            requireContext(),
                            R.string.cant_retrieve_data,
                            Toast.LENGTH_LONG
                        ).show()
                    viewModel.cleanRefreshingResult()
                }
            }
        }
    }

    /** The adapter outlives the view, so the list that leaves with the view lets go of it. */
    override fun onDestroyView() {
        list.adapter = null
        super.onDestroyView()
    }

    /**
     * The texts are set on every call, even when hiding. Which pair is used depends only on
     * showFavorites.
     */
    private fun showEmptyView(show: Boolean) {
        emptyView.isVisible = show
        if (showFavorites) {
            emptyIcon.setImageResource(R.drawable.ic_music_heart)
            emptyName.setText(R.string.favorite_is_empty_title)
            emptyText.setText(R.string.favorite_is_empty_text)
        } else {
            emptyIcon.setImageResource(R.drawable.ic_music_heart)
            emptyName.setText(R.string.category_is_empty_title)
            emptyText.setText(R.string.category_is_empty_text)
        }
    }

    /**
     * ListAdapter diffs each submitted list with ItemCallback and updates only the changed rows.
     * The context is used only to inflate item layouts.
     */
    class Adapter(
        private val context: Context,
        private val listener: ItemClickListener
    ) : ListAdapter<PackItem, Adapter.ViewHolder>(ItemCallback()) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // getItemViewType gives 0 or 1. For example, position 3 gives 1, so it uses the
            // right-hand layout.
            val itemRes = if (viewType == 0) {
                R.layout.list_item_sound_item
            } else {
                R.layout.list_item_sound_item_right
            }

            val view = LayoutInflater.from(context).inflate(itemRes, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position)
            holder.bind(item)
            // The listener is bound again on every bind, so a recycled holder never reports the
            // item it showed before.
            holder.setListener(item, listener)
        }

        // Even and odd positions alternate between the two item layouts
        override fun getItemViewType(position: Int): Int {
            return position % 2
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Both item layouts must contain all four ids, because the same holder serves either
             * view type.
             */
            private val image: ImageView = view.findViewById(R.id.image)
            private val play: ImageView = view.findViewById(R.id.play)
            private val name: TextView = view.findViewById(R.id.name)
            private val description: TextView = view.findViewById(R.id.description)

            fun bind(item: PackItem) {
                // Without a cover URL, no image request is made for this holder and the recycled
                // image is cleared.
                item.coverUrl?.let {
                    Glide.with(image)
                        .load(it)
                        .transform(
                            CenterCrop(),
                            RoundedCorners(Logic.dpToPx(image.context, 16F).toInt())
                        )
                        .into(image)
                } ?: Glide.with(image).clear(image)
                name.text = item.name
                // With an integer duration, 150 becomes "2m" and the remainder is dropped.
                val duration = description.context.getString(
                    R.string.duration,
                    "${item.duration / 60}m"
                )
                // The duration text and the item's first category fill the placeholders of one
                // format string.
                description.text = description.context.getString(
                    R.string.sound_category,
                    duration,
                    item.firstCategory
                )
            }

            fun setListener(item: PackItem, listener: ItemClickListener) {
                // The whole row is clickable. The play view gets no listener here.
                itemView.setOnClickListener { listener.onItemClicked(item) }
            }
        }

        /**
         * The fragment sends play clicks to the view model and item clicks to the parent fragment.
         */
        interface ItemClickListener {
            fun onPlayClicked(item: PackItem)
            fun onItemClicked(item: PackItem)
        }

        class ItemCallback : DiffUtil.ItemCallback<PackItem>() {

            /**
             * Rows are matched by id, so an item whose fields change keeps its row and is only
             * rebound.
             */
            override fun areItemsTheSame(oldItem: PackItem, newItem: PackItem) =
                oldItem.id == newItem.id

            /**
             * A matched row is rebound only when equals reports a difference.
             */
            override fun areContentsTheSame(oldItem: PackItem, newItem: PackItem) =
                oldItem == newItem
        }
    }

    /**
     * Must be implemented by the parent fragment that hosts this one.
     */
    interface ItemClickedListener {
        fun onSoundItemClicked(item: PackItem)
    }

    companion object {
        /**
         * Keys for the fragment arguments read by the lazy properties above.
         */
        const val CATEGORY_ARG = "category"
        const val SHOW_FAVORITES_ARG = "show favorites"
        const val GRID_COLUMNS_COUNT = 2
        const val DEFAULT_CATEGORY = "ALL"
    }
}
