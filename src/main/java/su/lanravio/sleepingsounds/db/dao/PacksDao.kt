/*
 * Queries and edits the sounds table of pack rows. It offers synchronous get calls for background
 * work and LiveData load calls that Room refreshes whenever sounds changes.
 */
package su.lanravio.sleepingsounds.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import su.lanravio.sleepingsounds.model.PackItem

@Dao
abstract class PacksDao {
    @Query("SELECT * FROM sounds")
    abstract fun getAll(): List<PackItem>

    @Query("SELECT * FROM sounds")
    abstract fun loadAll(): LiveData<List<PackItem>>

    /**
     * Returns null when no row has that uid.
     */
    @Query("SELECT * FROM sounds WHERE uid IN (:id)")
    abstract fun getById(id: Long): PackItem?

    @Query("SELECT * FROM sounds WHERE uid = :id")
    abstract fun loadById(id: Long): LiveData<PackItem?>

    /**
     * An empty ids list expands to an empty IN clause and returns no rows. Result order is not
     * fixed, unlike loadByIdIn.
     */
    @Query("SELECT * FROM sounds WHERE uid IN (:ids)")
    abstract fun getIn(ids: List<Long>): List<PackItem>

    @Query("SELECT * FROM sounds WHERE uid IN (:ids)")
    abstract fun loadIn(ids: List<Long>): LiveData<List<PackItem>>

    /**
     * Sorted by uid, so ids [7, 3] emit the pack with uid 3 before the one with uid 7, whatever
     * the argument order.
     */
    @Query("SELECT * FROM sounds WHERE uid IN (:ids) ORDER BY uid asc")
    abstract fun loadByIdIn(ids: List<Long>): LiveData<List<PackItem>>

    @Query("SELECT * FROM sounds WHERE category = :category")
    abstract fun loadByCategory(category: String): LiveData<List<PackItem>>

    @Query("SELECT * FROM sounds WHERE sku = :sku")
    abstract fun getBySku(sku: String): PackItem

    /**
     * REPLACE deletes any row sharing the key and inserts the new one. The returned row ids follow
     * list order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(items: List<PackItem>): Array<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(item: PackItem): Long

    @Delete
    abstract fun delete(item: List<PackItem>)

    @Delete
    abstract fun delete(item: PackItem)

    @Query("DELETE FROM sounds")
    abstract fun deleteAll()

    /**
     * Matches rows by primary key; an item whose key is absent changes nothing.
     */
    @Update
    abstract fun update(item: PackItem)

    @Update
    abstract fun updateAll(items: List<PackItem>)

    /**
     * Emits the total of songsCount over all packs; for example, 3 and 5 give 8. On an empty table
     * SUM yields NULL, so the value is null rather than 0.
     */
    @Query("select SUM(songsCount) from sounds")
    abstract fun soundsCount(): LiveData<Long?>

}
