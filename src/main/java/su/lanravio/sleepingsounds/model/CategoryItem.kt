/*
 * Room entity stored in the Category table; its uid column is generated locally, separate from the
 * serverId value.
 */
package su.lanravio.sleepingsounds.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "Category",
)
data class CategoryItem(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "uid")
    var id: Long = 0,
    var serverId: Long,
    val name: String,
    val imageUrl: String = "",
    val createdAt: Long? = null,
    var updatedAt: Long? = null
)
