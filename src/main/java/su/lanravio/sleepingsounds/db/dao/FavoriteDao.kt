/*
 * Reads and writes favorite rows. Its LiveData readers are re-run by Room whenever the favorite
 * table changes.
 */
package su.lanravio.sleepingsounds.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import su.lanravio.sleepingsounds.model.Favorite

@Dao
abstract class FavoriteDao {
    @Query("SELECT * FROM favorite")
    abstract fun loadAll(): LiveData<List<Favorite>>

    @Query("SELECT * FROM favorite WHERE id = :packId")
    abstract fun loadByPackId(packId: Long): LiveData<Favorite?>

    /**
     * A conflicting row is left in place, and the call returns -1 instead of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insert(item: Favorite): Long

    /**
     * Uses the default abort strategy: one conflicting item throws, and the whole list is rolled
     * back.
     */
    @Insert
    abstract fun insertAll(items: List<Favorite>)

    @Query("delete from favorite")
    abstract fun deleteAll()

    @Query("delete from favorite where id = :packId")
    abstract fun deleteByPackId(packId: Long)

    @Delete
    abstract fun delete(item: Favorite)
}
