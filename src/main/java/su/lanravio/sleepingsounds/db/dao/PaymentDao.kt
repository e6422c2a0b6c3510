/*
 * Stores purchase records in the payments table, looked up either by pack id or by sku.
 */
package su.lanravio.sleepingsounds.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import su.lanravio.sleepingsounds.model.Payment

@Dao
abstract class PaymentDao {
    /**
     * When several rows share a packId, only the first row read is returned. loadByPackId gives a
     * nullable, observed result instead.
     */
    @Query("SELECT * FROM payments WHERE packId = :packId")
    abstract fun getByPackId(packId: Long): Payment

    @Query("SELECT * FROM payments WHERE sku = :sku")
    abstract fun getAllBySku(sku: String): List<Payment>

    @Query("SELECT * FROM payments WHERE packId = :packId")
    abstract fun loadByPackId(packId: Long): LiveData<Payment?>

    /**
     * Default abort strategy: a row that clashes with an existing key throws instead of being
     * replaced.
     */
    @Insert
    abstract fun insert(item: Payment): Long

    @Delete
    abstract fun delete(item: List<Payment>)

    @Delete
    abstract fun delete(item: Payment)

    @Query("DELETE FROM payments")
    abstract fun deleteAll()
}
