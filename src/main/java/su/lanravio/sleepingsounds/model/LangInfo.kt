/*
 * Plain holder of two nullable strings, lang and full, defaulting to null.
 */
package su.lanravio.sleepingsounds.model

data class LangInfo(
    val lang: String? = null,
    val full: String? = null
)
