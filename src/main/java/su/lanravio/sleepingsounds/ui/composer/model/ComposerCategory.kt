/*
 * Lists the four sound categories; ComposerItem uses their ordinals.
 */
package su.lanravio.sleepingsounds.ui.composer.model

enum class ComposerCategory {CHILD, NATURE, ANIMALS, INDUSTRIAL}
