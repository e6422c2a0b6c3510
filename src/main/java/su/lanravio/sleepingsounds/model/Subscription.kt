/*
 * Room entity for one row of the subscription table.
 */
package su.lanravio.sleepingsounds.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Id 0 makes Room generate the uid key on insert; skuId is stored under the sku column.
 */
@Entity(tableName = "subscription")
data class Subscription(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "uid")
    var id: Long = 0,

    @ColumnInfo(name = "sku")
    var skuId: String,
    var startTime: Long,
    var endTime: Long,
    val price: String
)
