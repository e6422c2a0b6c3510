package su.lanravio.sleepingsounds.net.request

/**
 * Same single packId shape as FavoriteRequest, but a distinct type.
 */
data class ViewRequest(
    val packId: Long
)
