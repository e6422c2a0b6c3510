package su.lanravio.sleepingsounds.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import su.lanravio.sleepingsounds.model.CategoryItem

@Dao
abstract class CategoryDao {
    @Query("SELECT * FROM category")
    abstract fun getAll(): List<CategoryItem>

    @Query("SELECT * FROM category")
    abstract fun loadAll(): LiveData<List<CategoryItem>>

    /**
     * IN with a single value behaves like =.
     */
    @Query("SELECT * FROM category WHERE uid IN (:id)")
    abstract fun getById(id: Long): CategoryItem

    /**
     * REPLACE overwrites the row with the same uid, so a sync keeps local ids. Returned row ids
     * follow list order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(items: List<CategoryItem>): Array<Long>

    @Delete
    abstract fun delete(items: List<CategoryItem>)

    @Query("DELETE FROM category WHERE uid = :id")
    abstract fun deleteById(id: Long)
}
