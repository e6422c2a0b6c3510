// Stand-in for Google Sign-In's GoogleSignIn (a sign-in service, not rebuilt): hands out clients whose sign-in
// intent asks for the account picker, and reads the picker's answer from the result intent. No picker exists
// here: in tests the answer is supplied as the activity result, an Intent whose extras name the picked account
// under the EXTRA_* keys below (EXTRA_ACCOUNT_ID is required; email, name and photo URL are optional).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignIn private constructor() {
    companion object {
        /** Action of the sign-in intent (the account picker). */
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_PICK_ACCOUNT"

        /** Result extra: the picked account's stable id (becomes the ID token's sub). Required. */
        const val EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.EXTRA_ACCOUNT_ID"

        /** Result extra: the picked account's e-mail address. */
        const val EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EXTRA_EMAIL"

        /** Result extra: the picked account's display name. */
        const val EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.EXTRA_DISPLAY_NAME"

        /** Result extra: the picked account's photo URL, as a string. */
        const val EXTRA_PHOTO_URL = "com.google.android.gms.auth.api.signin.EXTRA_PHOTO_URL"

        @JvmStatic
        fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
            GoogleSignInClient(activity, options)

        /**
         * The account the user picked, read from the picker's result [data]. A null intent (picker cancelled)
         * or one without EXTRA_ACCOUNT_ID gives a failed task.
         */
        @JvmStatic
        fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
            if (data == null) {
                return Tasks.forException(IllegalStateException("Sign-in cancelled: no result from the account picker"))
            }
            val id = data.getStringExtra(EXTRA_ACCOUNT_ID)
            if (id.isNullOrEmpty()) {
                return Tasks.forException(IllegalStateException("Sign-in failed: the result names no account"))
            }
            val account = GoogleSignInAccount.picked(
                id = id,
                email = data.getStringExtra(EXTRA_EMAIL),
                displayName = data.getStringExtra(EXTRA_DISPLAY_NAME),
                photoUrl = data.getStringExtra(EXTRA_PHOTO_URL),
            )
            return Tasks.forResult(account)
        }
    }
}
