// Stand-in for Firebase Authentication's GoogleAuthProvider (firebase-auth is not served): turns a Google ID
// token (from the Google Sign-In stand-in) into a credential for FirebaseAuth.signInWithCredential.
package com.google.firebase.auth

class GoogleAuthProvider private constructor() {
    companion object {
        @JvmStatic
        fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
            AuthCredential(idToken, accessToken)
    }
}
