// Stand-in for Firebase Authentication's AuthCredential (firebase-auth is not served): what a sign-in is made
// with. Only Google credentials exist here (GoogleAuthProvider.getCredential); they carry the Google ID token,
// an unsigned JWT-like string whose payload (base64url JSON) names the account: sub, email, name, picture.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import org.json.JSONObject

open class AuthCredential internal constructor(
    private val idToken: String?,
    private val accessToken: String?,
) {
    /** Reads the account from the Google ID token; throws IllegalArgumentException if it cannot. */
    internal fun toUser(): FirebaseUser {
        val token = idToken
        require(!token.isNullOrEmpty()) { "The Google credential has no ID token" }
        val parts = token.split('.')
        require(parts.size >= 2) { "The Google ID token is not JWT-like (header.payload.signature)" }
        val claims = try {
            val json = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
            JSONObject(json)
        } catch (e: Exception) {
            throw IllegalArgumentException("The Google ID token's payload is not base64url JSON", e)
        }
        val sub = claims.optString("sub", "")
        require(sub.isNotEmpty()) { "The Google ID token names no account (no sub claim)" }
        val picture = claims.optString("picture", "")
        return FirebaseUser(
            uid = sub,
            displayName = claims.optString("name", "").ifEmpty { null },
            email = claims.optString("email", "").ifEmpty { null },
            photoUrl = if (picture.isEmpty()) null else Uri.parse(picture),
        )
    }

    override fun toString(): String = "AuthCredential(google, accessToken=${accessToken != null})"
}
