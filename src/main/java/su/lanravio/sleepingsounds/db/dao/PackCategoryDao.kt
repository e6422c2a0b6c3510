/*
 * Keeps link rows in pack_category that pair an id column with a cid column. Category lookups go
 * through cid.
 */
package su.lanravio.sleepingsounds.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import su.lanravio.sleepingsounds.model.PackCategory

@Dao
abstract class PackCategoryDao {
    @Query("select * from pack_category")
    abstract fun loadAll(): LiveData<List<PackCategory>>

    @Query("delete from pack_category")
    abstract fun deleteAll()

    /**
     * Default abort strategy: a conflicting row throws, and nothing from the list is kept.
     */
    @Insert
    abstract fun insert(items: List<PackCategory>)

    /**
     * Returns the id column of every row whose cid matches, or an empty list when none match.
     */
    @Query("select id from pack_category where cid = :categoryId")
    abstract fun getPacksByCategoryId(categoryId: Long): List<Long>
}
