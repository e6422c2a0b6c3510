/*
 * Holds one optional success flag, where null (the default when not given) is distinct from an
 * explicit false.
 */
package su.lanravio.sleepingsounds.net.response

data class CommonResponse(
    val success: Boolean? = null
)
