// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served): the account that a
// Google credential named. Its ID token is deterministic per user (an unsigned JWT-like string whose
// payload holds the uid), so the backend replacement can key data such as favorites by it.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseUser internal constructor(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?,
) {
    /** Users of this stand-in always come from a Google credential, so they are never anonymous. */
    val isAnonymous: Boolean
        get() = false

    /**
     * Answers this user's ID token while the user is signed in, else a failed task. The token is the
     * same on every call (forceRefresh changes nothing here).
     */
    @Suppress("UNUSED_PARAMETER")
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (!FirebaseAuth.getInstance().isSignedIn(this)) {
            return Tasks.forException(IllegalStateException("User $uid is not signed in"))
        }
        return Tasks.forResult(GetTokenResult(idTokenFor(uid), System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS))
    }

    /** Deletes the account: the session ends. Fails when this user is not the signed-in one. */
    fun delete(): Task<Void> {
        if (!FirebaseAuth.getInstance().endSessionOf(this)) {
            return Tasks.forException(IllegalStateException("User $uid is not signed in"))
        }
        val done = com.google.android.gms.tasks.TaskCompletionSource<Void>()
        done.setResult(null)
        return done.task
    }

    override fun toString(): String = "FirebaseUser(uid=$uid, email=$email, displayName=$displayName)"

    private companion object {
        private const val FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        /** Firebase ID tokens last an hour. */
        private const val TOKEN_LIFETIME_SECONDS = 3600L

        /** "header.payload." with fixed claims, so the same uid always gives the same string. */
        fun idTokenFor(uid: String): String {
            val header = "{\"alg\":\"none\",\"typ\":\"JWT\"}"
            val payload = "{\"iss\":\"stand-in-firebase-auth\",\"sub\":" + JSONObject.quote(uid) +
                ",\"user_id\":" + JSONObject.quote(uid) + "}"
            return encode(header) + "." + encode(payload) + "."
        }

        private fun encode(text: String): String = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), FLAGS)
    }
}
