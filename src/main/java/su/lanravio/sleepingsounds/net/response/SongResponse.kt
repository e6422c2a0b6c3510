/*
 * Holds one song of a pack: the id of its pack, file metadata such as size, extension and MIME
 * type, and an optional file URL.
 */
package su.lanravio.sleepingsounds.net.response

data class SongResponse(
    val id: Long, // Используем Long

    val packId: Long,

    val fileId: Long? = null,
    val name: String,

    val length: Long,

    val ext: String,

    val mimeType: String,

    val fileSize: Long,

    val fileName: String,

    val createdAt: String? = null, // Нулабельный
    var updatedAt: String? = null,
    val fileUrl: String? = null,

)
