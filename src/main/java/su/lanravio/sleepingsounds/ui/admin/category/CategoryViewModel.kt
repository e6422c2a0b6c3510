/*
 * Hands admin screens the repository's stored categories as LiveData, fetched once when the view
 * model is built and then held for its whole life.
 */
package su.lanravio.sleepingsounds.ui.admin.category

import androidx.lifecycle.LiveData
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.model.CategoryItem
import su.lanravio.sleepingsounds.repository.CategoryRepository

/**
 * Lists the stored categories for the admin screens.
 */
class CategoryViewModel(categoryRepository: CategoryRepository) : BaseViewModel() {
    val categories: LiveData<List<CategoryItem>> = categoryRepository.loadAll()
}
