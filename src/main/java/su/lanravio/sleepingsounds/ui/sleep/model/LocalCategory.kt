/*
 * Holds one category's id, name, image URL and checked state.
 */
package su.lanravio.sleepingsounds.ui.sleep.model

data class LocalCategory(
    val id: Long,
    val name: String,
    val checked: Boolean,
    val imageUrl: String,
)
