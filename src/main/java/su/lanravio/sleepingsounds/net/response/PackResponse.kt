/*
 * Holds one pack's data as a plain Kotlin data class: descriptive text, counters, flags, nested
 * SongResponse entries and lists of related ids.
 */
package su.lanravio.sleepingsounds.net.response

/**
 * Fields without defaults must always be supplied; payable defaults to false rather than null, yet
 * its type still accepts null.
 */
data class PackResponse(
    var id: Long,
    var name: String? = null,
    var imageId: Long? = null,
    var coverId: Long? = null,
    var firstCategory: String? = null,
    var description: String? = null,
    var duration: Int,
    var songsCount: Int,
    var favorite: Boolean,
    var sleeping: Int,
    var views: Int,
    var payable: Boolean? = false,
    var skuId: String? = null,
    var mood: String? = null,
    var dreams: String? = null,
    val createdAt: String? = null,
    var updatedAt: String? = null,
    val songs: List<SongResponse>,
    val featured: List<Long>,
    val categories: List<Long>? = null,
    val imageFullUrl: String? = null,
    val coverFullUrl: String? = null
)
