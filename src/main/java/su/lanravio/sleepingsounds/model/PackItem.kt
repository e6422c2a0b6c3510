/*
 * Room entity for the sounds table describing one pack: its server id, media URLs, counters,
 * favorite and payment flags, and an optional sku.
 */
package su.lanravio.sleepingsounds.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "sounds"
)
/**
 * Both timestamps default to the construction time in epoch milliseconds; firstCategory is stored
 * in column category and skuId in column sku.
 */
data class PackItem(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "uid")
    var id: Long = 0,
    var serverId: Long,
    var name: String? = null,
    var imageUrl: String? = null,
    var coverUrl: String? = null,
    @ColumnInfo(name = "category")
    var firstCategory: String? = null,
    @ColumnInfo("description", defaultValue = "")
    var description: String? = null,
    var duration: Int,
    var songsCount: Int,
    var sleepingCount: Int,
    var viewsCount: Int,
    var favorite: Boolean,
    var payable: Boolean? = false,
    @ColumnInfo(name = "sku")
    var skuId: String? = null,
    var mood: String? = null,
    var dreams: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis()
)
