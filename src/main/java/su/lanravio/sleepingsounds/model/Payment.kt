/*
 * Room entity for the Payments table linking an sku, stored in column sku, to a packId.
 */
package su.lanravio.sleepingsounds.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Payments")
data class Payment(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    @ColumnInfo(name = "sku")
    var skuId: String,
    var packId: Long
)
