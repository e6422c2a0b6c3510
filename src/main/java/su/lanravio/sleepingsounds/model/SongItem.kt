package su.lanravio.sleepingsounds.model

/**
 * Both timestamps default to construction time in epoch milliseconds, and equality compares them.
 */
data class SongItem(
    var id: Long = 0,

    var serverId: Long,
    var packId: Long,

    var name: String? = null,
    var url: String? = null,
    var duration: Long,

    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis()
)
