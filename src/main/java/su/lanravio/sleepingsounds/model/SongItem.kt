/*
 * Room entity for one row of the songs table.
 */
package su.lanravio.sleepingsounds.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the uid key on insert; both timestamps default to
 * construction time in milliseconds.
 */
@Entity(tableName = "songs")
data class SongItem(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "uid")
    var id: Long = 0,

    var serverId: Long,
    var packId: Long,

    var name: String? = null,
    var url: String? = null,
    var duration: Long,

    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis()
)
