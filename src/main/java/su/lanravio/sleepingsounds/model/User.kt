/*
 * Room entity for the user table that also implements java.io.Serializable.
 */
package su.lanravio.sleepingsounds.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Id 0 lets Room generate the key; uid and token are required, while the profile fields may be
 * null.
 */
@Entity(tableName = "user")
data class User(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,

    var uid: String,

    var token: String,

    var displayName: String?,

    var email: String?,

    var photoUrl: String?
): Serializable
