// Stand-in for Firebase Authentication's AuthResult (firebase-auth is not served): the answer of a
// successful sign-in. The app only checks the task's success, so it carries the user for logging only.
package com.google.firebase.auth

class AuthResult internal constructor(private val signedInUser: FirebaseUser) {
    override fun toString(): String = "AuthResult($signedInUser)"
}
