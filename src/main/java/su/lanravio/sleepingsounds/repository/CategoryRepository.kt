package su.lanravio.sleepingsounds.repository

import androidx.lifecycle.LiveData
import java.io.File
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.model.CategoryItem
import su.lanravio.sleepingsounds.net.SoundsServiceManager

/**
 * Category repository
 */
class CategoryRepository constructor(private val database: SoundsDatabase, private val service: SoundsServiceManager) {

    fun loadAll(): LiveData<List<CategoryItem>> {
        return database.categoryDao().loadAll()
    }

    fun createCategory(name: String, file: File, filename: String?) {

    }
}
