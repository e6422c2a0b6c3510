package su.lanravio.sleepingsounds.model

import java.io.Serializable

/**
 * Implements Serializable, so any field added later must also be serializable.
 */
data class User(
    var id: Long = 0,

    var uid: String,

    var token: String,

    var displayName: String?,

    var email: String?,

    var photoUrl: String?
): Serializable
