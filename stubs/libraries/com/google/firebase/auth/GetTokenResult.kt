// Stand-in for Firebase Authentication's GetTokenResult (firebase-auth is not served): holds the signed-in
// user's ID token string.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
