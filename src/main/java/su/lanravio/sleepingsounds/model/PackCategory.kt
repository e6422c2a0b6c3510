package su.lanravio.sleepingsounds.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique (packId, categoryId) pair stops a pack from being linked to a category twice. A pack
 * can still have many categories.
 */
@Entity(
    tableName = "PackCategory",
    // Ускоряющие выборки индексы
    indices = [
        Index(value = ["packId"]),
        Index(value = ["categoryId"]),
        Index(value = ["packId", "categoryId"], unique = true)
    ]
)
data class PackCategory(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    val packId: Long,
    val categoryId: Long
)
