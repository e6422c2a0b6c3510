/*
 * Builds the category list from a fixed All entry followed by the categories loaded from the
 * repository, and tracks the selected id. A click stores the new id and re-posts allCategory so
 * the combined list is remapped with fresh checked flags. It then publishes the id through
 * selectedCategory.
 */
package su.lanravio.sleepingsounds.ui.sleep

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData

import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.model.CategoryItem
import su.lanravio.sleepingsounds.repository.SoundsRepository
import su.lanravio.sleepingsounds.support.TwoSourceLiveData
import su.lanravio.sleepingsounds.ui.sleep.model.LocalCategory

class CategoriesViewModel(
    private val repository: SoundsRepository,
) : BaseViewModel(), CategoriesAdapter.ItemClickListener {
    companion object {
        /**
         * The All entry uses ids of -1, and its empty imageUrl makes the adapter show the bundled
         * icon.
         */
        val CATEGORY_ALL = CategoryItem(-1, -1, "All", "")
    }

    private val remoteCategories = liveData { emitSource(repository.loadCategories()) }
    private val allCategory = MutableLiveData(listOf(CATEGORY_ALL))
    /**
     * Starts on All, so the first list built has only the All entry checked.
     */
    private var selectedId = CATEGORY_ALL.serverId
    val categories = TwoSourceLiveData(allCategory, remoteCategories) { list1, list2 ->
        arrayListOf<LocalCategory>().apply {
            list1?.let { addAll(mapCategory(it)) }
            list2?.let { addAll(mapCategory(it)) }
        }
    }
    val selectedCategory = MutableLiveData(selectedId)

    private fun mapCategory(list: List<CategoryItem>): List<LocalCategory> = list.map {
        LocalCategory(it.serverId, it.name, isChecked(it.serverId), it.imageUrl)
    }

    private fun isChecked(id: Long): Boolean = selectedId == id

    override fun onItemClicked(item: LocalCategory) {
        selectedId = item.id
        // Re-emitting triggers a rebuild of the list with the new checked state
        allCategory.postValue(listOf(CATEGORY_ALL))
        selectedCategory.postValue(item.id)
    }
}
