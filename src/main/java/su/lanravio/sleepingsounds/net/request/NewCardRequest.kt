/*
 * Bundles a pack id, two text fields and a number; only clientId may be left out.
 */
package su.lanravio.sleepingsounds.net.request

data class NewCardRequest(
    val packId: Long,
    val clientId: String? = null,
    val first: String,
    val second: String,
    val number: Int
)
