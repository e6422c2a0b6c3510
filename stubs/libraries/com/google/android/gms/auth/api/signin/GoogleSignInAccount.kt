// Stand-in for Google Sign-In's GoogleSignInAccount (a sign-in service, not rebuilt): the picked account. Its
// idToken is an unsigned JWT-like string, "header.payload." with base64url JSON, whose payload names the account
// (sub, email, name, picture); the FirebaseAuth stand-in reads it back to make the signed-in user.
package com.google.android.gms.auth.api.signin

import android.util.Base64
import org.json.JSONObject

class GoogleSignInAccount private constructor(val idToken: String?) {

    override fun toString(): String = "GoogleSignInAccount(idToken=$idToken)"

    internal companion object {
        private const val FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

        fun picked(id: String, email: String?, displayName: String?, photoUrl: String?): GoogleSignInAccount {
            val claims = JSONObject()
                .put("iss", "stand-in-google-sign-in")
                .put("sub", id)
            if (email != null) claims.put("email", email)
            if (displayName != null) claims.put("name", displayName)
            if (photoUrl != null) claims.put("picture", photoUrl)
            val header = "{\"alg\":\"none\",\"typ\":\"JWT\"}"
            return GoogleSignInAccount(encode(header) + "." + encode(claims.toString()) + ".")
        }

        private fun encode(text: String): String = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), FLAGS)
    }
}
