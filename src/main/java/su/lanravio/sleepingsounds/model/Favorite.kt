/*
 * Room entity marking a pack favorite; packId lives in column id, whose unique index allows one
 * row per pack.
 */
package su.lanravio.sleepingsounds.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "favorite",
    indices = [Index(value = ["id"], unique = true)]
)
data class Favorite(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "uid") var id: Long = 0,
    @ColumnInfo(name = "id") val packId: Long
)
