/*
 * Extension properties give any Fragment typed access to views of the packs layout by id. Each
 * read calls requireView and findViewById again, and nothing is cached. They therefore work only
 * while the fragment has a view, and throw before it is created or after it is destroyed.
 */
package kotlinx.android.synthetic.main.fragment_packs

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import su.lanravio.sleepingsounds.R

// View accessors of layout fragment_packs, as Kotlin Android Extensions would generate them.

val Fragment.list: RecyclerView get() = requireView().findViewById(R.id.list)
val Fragment.progress: View get() = requireView().findViewById(R.id.progress)
val Fragment.refresher: SwipeRefreshLayout get() = requireView().findViewById(R.id.refresher)
val Fragment.emptyView: View get() = requireView().findViewById(R.id.emptyView)
val Fragment.emptyIcon: ImageView get() = requireView().findViewById(R.id.emptyIcon)
val Fragment.emptyName: TextView get() = requireView().findViewById(R.id.emptyName)
val Fragment.emptyText: TextView get() = requireView().findViewById(R.id.emptyText)
