/*
 * Plain holder pairing a nullable seek position with a nullable duration.
 */
package su.lanravio.sleepingsounds.model

data class TrackInfo(
    val seek: Long?,
    val duration: Long?
)
