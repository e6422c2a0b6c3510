/*
 * Holds one required pack id in a value object with generated equality.
 */
package su.lanravio.sleepingsounds.net.response

data class FavoriteResponse(
    val packId: Long
)
