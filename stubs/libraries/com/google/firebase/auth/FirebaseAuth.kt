// Stand-in for Firebase Authentication's FirebaseAuth (firebase-auth is not served): one process-wide,
// in-memory sign-in state. Signing in with a Google credential makes the account that the credential's
// Google ID token names the current, non-anonymous user; signOut and FirebaseUser.delete end it.
// Results come back as play-services-tasks Tasks (completed ones; failures are failed tasks).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {

    private val lock = Any()
    private var signedIn: FirebaseUser? = null

    /** The signed-in user, or null when no one is signed in. */
    val currentUser: FirebaseUser?
        get() = synchronized(lock) { signedIn }

    /**
     * Signs in with [credential]. A Google credential carries the ID token that the Google Sign-In
     * stand-in issued; its claims (sub, email, name, picture) become the user. A token that cannot be
     * read gives a failed task and leaves the current user as it was.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = try {
            credential.toUser()
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        synchronized(lock) { signedIn = user }
        return Tasks.forResult(AuthResult(user))
    }

    /** Ends the current session; afterwards [currentUser] is null. */
    fun signOut() {
        synchronized(lock) { signedIn = null }
    }

    /** Ends the session if [user] is the one signed in; false when it was not (already signed out). */
    internal fun endSessionOf(user: FirebaseUser): Boolean = synchronized(lock) {
        if (signedIn?.uid == user.uid) {
            signedIn = null
            true
        } else {
            false
        }
    }

    internal fun isSignedIn(user: FirebaseUser): Boolean = synchronized(lock) { signedIn?.uid == user.uid }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
