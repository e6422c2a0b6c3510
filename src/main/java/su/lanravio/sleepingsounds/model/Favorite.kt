package su.lanravio.sleepingsounds.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique packId index allows at most one favorite row per pack. A second row for the same pack
 * breaks the constraint.
 */
@Entity(
    tableName = "Favorites",
    indices = [Index(value = ["packId"], unique = true)]
)
data class Favorite(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    val packId: Long
)
