// Stand-in for Google Sign-In's GoogleSignInOptions (a sign-in service, not rebuilt): what a sign-in asks for
// (an ID token for a server client id, the e-mail address). The stand-in's accounts always carry an ID token.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(
    internal val serverClientId: String?,
    internal val emailRequested: Boolean,
) {
    class Builder(base: GoogleSignInOptions) {
        private var serverClientId: String? = base.serverClientId
        private var emailRequested: Boolean = base.emailRequested

        fun requestIdToken(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

        fun requestEmail(): Builder = apply { emailRequested = true }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId, emailRequested)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN: GoogleSignInOptions = GoogleSignInOptions(null, false)
    }
}
