/*
 * Manages the songs table, where each song row points to its pack through packId. Synchronous
 * getters serve background work, and the LiveData loaders follow table changes.
 */
package su.lanravio.sleepingsounds.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import su.lanravio.sleepingsounds.model.SongItem

@Dao
abstract class SongsDao {
    @Query("SELECT * FROM songs")
    abstract fun getAll(): List<SongItem>

    @Query("SELECT * FROM songs")
    abstract fun loadAll(): LiveData<List<SongItem>>

    @Query("SELECT * FROM songs WHERE uid IN (:id)")
    abstract fun getById(id: Long): SongItem

    /**
     * Returns a MutableList that the caller may change without touching the database. No match
     * gives an empty list.
     */
    @Query("SELECT * FROM songs WHERE packId = :packId")
    abstract fun getByPackId(packId: Long): MutableList<SongItem>

    @Query("SELECT * FROM songs WHERE packId = :packId")
    abstract fun loadByPackId(packId: Long): LiveData<List<SongItem>>

    /**
     * REPLACE overwrites songs that have the same key. Row ids come back in list order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(items: List<SongItem>): Array<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(item: SongItem): Long

    @Delete
    abstract fun delete(item: List<SongItem>)

    @Delete
    abstract fun delete(item: SongItem)

    /**
     * Removes every song of every pack in one statement.
     */
    @Query("DELETE FROM songs")
    abstract fun deleteAll()

    @Update
    abstract fun update(item: SongItem)

    /**
     * Matches each item by primary key; items with no stored row are skipped.
     */
    @Update
    abstract fun updateAll(items: List<SongItem>)

}
