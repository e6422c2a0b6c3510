/*
 * Room entity joining packs to categories, one row per pair.
 */
package su.lanravio.sleepingsounds.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Column id stores packId and cid stores categoryId; the unique composite index rejects duplicate
 * pairs.
 */
@Entity(
    tableName = "pack_category",
    // Ускоряющие выборки индексы
    indices = [
        Index(value = ["id"]),
        Index(value = ["cid"]),
        Index(value = ["id", "cid"], unique = true)
    ]
)
data class PackCategory(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "uid")
    var id: Long = 0,
    @ColumnInfo(name = "id")
    val packId: Long,
    @ColumnInfo(name = "cid")
    val categoryId: Long
)
