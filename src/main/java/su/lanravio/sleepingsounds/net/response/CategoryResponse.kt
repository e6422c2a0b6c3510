/*
 * Holds a category's required id and name; the other three fields default to null, and only
 * updatedAt can be reassigned.
 */
package su.lanravio.sleepingsounds.net.response

data class CategoryResponse(
    val id: Long,
    val name: String,
    val imageId: String? = null,
    val createdAt: String? = null,
    var updatedAt: String? = null
)
