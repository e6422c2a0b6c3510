// Stand-in for Google Sign-In's GoogleSignInClient (a sign-in service, not rebuilt): gives the intent that asks
// for the account picker (its answer comes back as an activity result, see GoogleSignIn) and signs out.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class GoogleSignInClient internal constructor(
    private val activity: Activity,
    private val options: GoogleSignInOptions,
) {
    /** An intent for the account picker (action GoogleSignIn.ACTION_SIGN_IN). */
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .setPackage(activity.packageName)
            .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)
            .putExtra(EXTRA_REQUEST_EMAIL, options.emailRequested)

    /** The picker keeps no session here, so signing out always succeeds. */
    fun signOut(): Task<Void> {
        val done = TaskCompletionSource<Void>()
        done.setResult(null)
        return done.task
    }

    private companion object {
        const val EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.api.signin.EXTRA_SERVER_CLIENT_ID"
        const val EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.api.signin.EXTRA_REQUEST_EMAIL"
    }
}
