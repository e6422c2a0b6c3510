/*
 * Wraps one required pack id in a value object with generated equality and copy.
 */
package su.lanravio.sleepingsounds.net.request

data class FavoriteRequest(
    val packId: Long
)
