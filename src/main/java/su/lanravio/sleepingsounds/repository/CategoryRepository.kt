/*
 * Reads categories from the local database and creates new ones on the server. A new category is
 * stored locally only after the server reports success, and loadAll returns the DAO's LiveData
 * directly, so its observers pick up that insert.
 */
package su.lanravio.sleepingsounds.repository

import androidx.lifecycle.LiveData
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.model.CategoryItem
import su.lanravio.sleepingsounds.net.SoundsServiceManager
import su.lanravio.sleepingsounds.net.toCategoryItem
import su.lanravio.sleepingsounds.support.DataResult

/**
 * Category repository
 */
class CategoryRepository constructor(private val database: SoundsDatabase, private val service: SoundsServiceManager) {

    fun loadAll(): LiveData<List<CategoryItem>> {
        return database.categoryDao().loadAll()
    }

    fun createCategory(name: String, file: File, filename: String?) {
        // The work runs on the IO dispatcher and the caller gets no result back, so a failed
        // upload leaves the database unchanged.
        GlobalScope.launch(Dispatchers.IO) {
            val result = service.createCategory(name, file, filename)
            if (result is DataResult.Success) {
                database.categoryDao().insert(listOf(result.data.toCategoryItem()))
            }
        }
    }
}
