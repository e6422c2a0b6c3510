/*
 * Shows LocalCategory values as clickable rows. onCreateViewHolder inflates the row layout.
 * onBindViewHolder fills a ViewHolder from the item at that position and routes its click to the
 * ItemClickListener given at construction. When a new list is submitted, ItemCallback matches rows
 * by id and redraws only those whose value changed.
 */
package su.lanravio.sleepingsounds.ui.sleep

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.ui.sleep.model.LocalCategory

class CategoriesAdapter(
    private val context: Context,
    private val listener: ItemClickListener,
) : ListAdapter<LocalCategory, CategoriesAdapter.ViewHolder>(
    ItemCallback()
) {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name = view.findViewById<TextView>(R.id.name)
        private val icon = view.findViewById<ImageView>(R.id.icon)
        private val bg = view.findViewById<CheckedTextView>(R.id.bg)

        fun bind(item: LocalCategory) {
            // An empty imageUrl falls back to the bundled "all" icon; any other value is loaded by
            // Glide into the same ImageView.
            if(item.imageUrl.isEmpty()) {
                icon.setImageResource(R.drawable.ic_category_all)
            } else {
                Glide.with(icon)
                    .load(item.imageUrl)
                    .into(icon)
            }
            // The highlighted state comes only from the item, so a selection change shows only
            // once a new item value arrives.
            bg.isChecked = item.checked
            name.text = item.name
        }

        /**
         * Replaces the row's click listener on every bind, so a recycled row reports the item it
         * now shows rather than an earlier one.
         */
        fun setListener(item: LocalCategory, listener: ItemClickListener) {
            itemView.setOnClickListener {
                listener.onItemClicked(item)
            }
        }
    }

    class ItemCallback : DiffUtil.ItemCallback<LocalCategory>() {
        override fun areItemsTheSame(oldItem: LocalCategory, newItem: LocalCategory): Boolean {
            // A category whose id stays the same but whose checked flag flips counts as the same
            // row with changed contents, not a new row.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(
            oldItem: LocalCategory,
            newItem: LocalCategory,
        ): Boolean {
            // Relies on LocalCategory's equals, so any field difference, including checked, causes
            // a rebind.
            return oldItem == newItem
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.list_item_category_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
        holder.setListener(item, listener)
    }

    interface ItemClickListener {
        fun onItemClicked(item: LocalCategory)
    }
}
