// Stand-in for Firebase Authentication's GetTokenResult (firebase-auth is not served): holds the signed-in
// user's ID token string and when it expires, in seconds since the epoch.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?, val expirationTimestamp: Long)
