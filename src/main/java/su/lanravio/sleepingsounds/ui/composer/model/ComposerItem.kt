/*
 * Describes one selectable composer sound; only selected can change.
 */
package su.lanravio.sleepingsounds.ui.composer.model

data class ComposerItem(
    val id: Long,
    val category: ComposerCategory,
    val imageID: Int,
    val selectColor: Int,
    var selected: Boolean = false,
    val nameID: Int,
    val mp3: String
){
    /**
     * Adds 100 per category ordinal: id 5 in ANIMALS (ordinal 2) gives 205.
     */
    val uniqueId: Long = id + category.ordinal * 100
}
