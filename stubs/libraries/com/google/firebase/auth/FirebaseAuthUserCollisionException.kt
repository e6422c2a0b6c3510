// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException (firebase-auth is not served):
// the failure of a sign-in whose credential belongs to another account. The app only tests for this type;
// the in-memory FirebaseAuth stand-in never has such a collision, so it never raises it.
package com.google.firebase.auth

class FirebaseAuthUserCollisionException(message: String) : Exception(message)
