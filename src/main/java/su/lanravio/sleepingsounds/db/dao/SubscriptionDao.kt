/*
 * Keeps subscription rows keyed by uid and looked up by sku. Its REPLACE inserts mean that writing
 * a subscription with an existing key overwrites the stored row.
 */
package su.lanravio.sleepingsounds.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import su.lanravio.sleepingsounds.model.Subscription

@Dao
abstract class SubscriptionDao {
    /**
     * Returns null when no row has that uid.
     */
    @Query("SELECT * FROM subscription WHERE uid IN (:id)")
    abstract fun getById(id: Long): Subscription?

    @Query("SELECT * FROM subscription WHERE sku = :sku")
    abstract fun loadBySku(sku: String): LiveData<Subscription>

    /**
     * LIMIT 1 with no ORDER BY: when several rows share an sku, SQL does not fix which one is
     * returned.
     */
    @Query("SELECT * FROM subscription WHERE sku = :sku LIMIT 1")
    abstract fun getBySku(sku: String): Subscription

    @Query("SELECT * FROM subscription")
    abstract fun loadAll(): LiveData<List<Subscription>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(items: List<Subscription>): Array<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(item: Subscription): Long

    @Delete
    abstract fun delete(item: List<Subscription>)

    @Delete
    abstract fun delete(item: Subscription)

    @Query("DELETE FROM subscription")
    abstract fun deleteAll()

    @Update
    abstract fun update(item: Subscription)

    @Update
    abstract fun updateAll(items: List<Subscription>)

    /**
     * Runs the same statement as deleteAll, so either call empties the table.
     */
    @Query("DELETE FROM subscription")
    abstract fun clearAll()

}
