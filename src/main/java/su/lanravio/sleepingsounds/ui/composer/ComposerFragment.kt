/*
 * Shows four horizontal lists of composer items (child, nature, animals and industrial) and sends
 * taps on them back to a shared view model. Each list has its own Adapter instance and observes
 * its own LiveData from the view model. The view model also acts as the click listener for every
 * adapter. New lists go through ListAdapter.submitList, which diffs them against the current list
 * with ItemCallback. Row appearance comes from each item's selectColor, which picks one of four
 * row layouts.
 */
package su.lanravio.sleepingsounds.ui.composer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_composer.view.*

import org.koin.androidx.scope.ScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.support.PaddingItemDecoration
import su.lanravio.sleepingsounds.ui.MainActivity
import su.lanravio.sleepingsounds.ui.composer.model.ComposerItem
import su.lanravio.sleepingsounds.utils.Logic

class ComposerFragment : BaseFragment(R.layout.fragment_composer) {
    /**
     * Created lazily on first access. The cast throws if the host activity is not a ScopeActivity.
     * The parameter is the AudioServiceHolder taken from that activity's scope.
     */
    private val viewModel: ComposerViewModel by viewModel {
        parametersOf((requireActivity() as ScopeActivity).scope.get<MainActivity.AudioServiceHolder>())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Child items
        requireView().listChild.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Passing viewModel here means ComposerViewModel implements Adapter.ItemClickListener, so
        // every tap in this list reaches the view model.
        requireView().listChild.adapter = Adapter(requireContext(), viewModel)
        // The padding value from Logic.dpToPx is a float, and toInt truncates it, so a result of
        // 24.75 becomes 24 pixels.
        requireView().listChild.addItemDecoration(
            PaddingItemDecoration(
                Logic.dpToPx(requireContext(), START_PADDING_DP).toInt()
            )
        )
        // Binding the observer to viewLifecycleOwner ends it when the view is destroyed. A
        // recreated view registers a fresh observer instead of stacking a second one. The cast
        // holds because this list's adapter was set just above.
        viewModel.childItems.observe(viewLifecycleOwner) { items ->
            (requireView().listChild.adapter as Adapter).submitList(items)
        }

        // Nature items
        requireView().listNature.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().listNature.adapter = Adapter(requireContext(), viewModel)
        requireView().listNature.addItemDecoration(
            PaddingItemDecoration(
                Logic.dpToPx(requireContext(), START_PADDING_DP).toInt()
            )
        )
        // Same wiring as the child list. Each section keeps a separate adapter so that its diffs
        // stay independent.
        viewModel.natureItems.observe(viewLifecycleOwner) { items ->
            (requireView().listNature.adapter as Adapter).submitList(items)
        }

        // Animals items
        requireView().listAnimals.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().listAnimals.adapter = Adapter(requireContext(), viewModel)
        requireView().listAnimals.addItemDecoration(
            PaddingItemDecoration(
                Logic.dpToPx(requireContext(), START_PADDING_DP).toInt()
            )
        )
        viewModel.animalsItems.observe(viewLifecycleOwner) { items ->
            (requireView().listAnimals.adapter as Adapter).submitList(items)
        }

        // Industrial items
        requireView().listIndustrial.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().listIndustrial.adapter = Adapter(requireContext(), viewModel)
        requireView().listIndustrial.addItemDecoration(
            PaddingItemDecoration(
                Logic.dpToPx(requireContext(), START_PADDING_DP).toInt()
            )
        )
        viewModel.industrialItems.observe(viewLifecycleOwner) { items ->
            (requireView().listIndustrial.adapter as Adapter).submitList(items)
        }
    }

    override fun onStop() {
        super.onStop()
        // Forwarded after the base class has handled the stop, every time the fragment stops, not
        // only when it is destroyed.
        viewModel.onStop()
    }

    /**
     * A single adapter class serves all four lists. It gets its data only through submitList and
     * reports clicks to the listener passed in.
     */
    class Adapter(
        private val context: Context,
        private val listener: ItemClickListener,
    ) : ListAdapter<ComposerItem, Adapter.ViewHolder>(ItemCallback()) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Only the three composer color resources pick a colored layout; any other
            // selectColor value falls back to the plain layout, so a new color needs a branch
            // here too.
            return when (viewType) {
                R.color.composer_item_green -> ViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.list_item_composer_items_green, parent, false)
                )
                R.color.composer_item_orange -> ViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.list_item_composer_items_orange, parent, false)
                )
                R.color.composer_item_red -> ViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.list_item_composer_items_red, parent, false)
                )
                else -> ViewHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.list_item_composer_items,
                        parent,
                        false
                    )
                )
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position)
            holder.bind(item)
            // Binding runs on every rebind, so the click listener is replaced each time. It always
            // reports the item most recently bound to this row, not the one it first showed.
            holder.setListener(item, listener)
        }

        // The selected color resource doubles as the view type
        override fun getItemViewType(position: Int): Int {
            return getItem(position).selectColor
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * All four row layouts must contain the ids topView, image and name. A layout missing
             * one would fail when bind touches that view.
             */
            private val topView = view.findViewById<CheckedTextView>(R.id.topView)
            private val image = view.findViewById<ImageView>(R.id.image)
            private val name = view.findViewById<TextView>(R.id.name)

            fun bind(item: ComposerItem) {
                image.setImageResource(item.imageID)
                // nameID is a string resource id, so the text follows the current locale.
                name.setText(item.nameID)
                // The checked state of the top view shows whether the item is selected.
                topView.isChecked = item.selected
            }

            fun setListener(item: ComposerItem, listener: ItemClickListener) {
                itemView.setOnClickListener {
                    listener.onItemClicked(item)
                }
            }
        }

        /**
         * Implemented by ComposerViewModel, which receives the tapped item exactly as it was last
         * bound.
         */
        interface ItemClickListener {
            fun onItemClicked(item: ComposerItem)
        }

        class ItemCallback : DiffUtil.ItemCallback<ComposerItem>() {
            override fun areItemsTheSame(oldItem: ComposerItem, newItem: ComposerItem): Boolean {
                // Identity is the id alone. An item that keeps its id but changes selection is
                // animated as a change in place rather than as a removal plus an insertion.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: ComposerItem, newItem: ComposerItem): Boolean {
                // Any field difference, including selection or color, counts as a change, so the
                // row is rebound, and a new selectColor also gives it a different view type.
                return oldItem == newItem
            }
        }
    }

    companion object {
        /**
         * Kept in dp and converted per context at use, so the gap scales with screen density.
         */
        const val START_PADDING_DP = 12f
    }
}
