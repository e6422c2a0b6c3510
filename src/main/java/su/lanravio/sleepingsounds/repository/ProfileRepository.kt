/*
 * Keeps the signed-in user's profile in step between Firebase authentication and the local
 * database DAOs, and exposes it as LiveData. At splash, a background coroutine writes the current
 * token from TokenHolder into the stored user row, but only for a non-anonymous Firebase user.
 * Sign-in stores a new user row, and sign-out clears the users and favorites.
 */
package su.lanravio.sleepingsounds.repository

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.model.User
import su.lanravio.sleepingsounds.net.SoundsServiceManager
import su.lanravio.sleepingsounds.support.TokenHolder

class ProfileRepository(private val database: SoundsDatabase, private val service: SoundsServiceManager) {

    /**
     * Built once, when the repository is created, from Firebase's current user with an empty
     * token. It stays null when nobody is signed in or the user is anonymous.
     */
    val user = MutableLiveData<User?>(buildUser())


    fun loadUserOnSplash(): LiveData<User?> {
        GlobalScope.launch(Dispatchers.IO) {
            val firebaseUser = FirebaseAuth.getInstance().currentUser
            if (firebaseUser != null && !firebaseUser.isAnonymous) {
                val user = database.userDao().getFirst()
                user?.let {
                    // Refresh the stored token only when a new one is available
                    TokenHolder.get()?.let { token -> it.token = token }
                    database.userDao().update(it)
                }
            }
        }
        // Returned without waiting for the coroutine, so the token update may land after observers
        // first receive the row.
        return database.userDao().loadFirst()
    }

    fun loadUser() = database.userDao().loadFirst()

    private fun buildUser(): User? {
        var user: User? = null
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null && !firebaseUser.isAnonymous) {
            user = User(
                uid = firebaseUser.uid,
                displayName = firebaseUser.displayName,
                photoUrl = firebaseUser.photoUrl?.toString(),
                email = firebaseUser.email ?: "",
                token = ""
            )
        }
        return user
    }

    suspend fun userAuthorized(
        token: String,
        uid: String,
        displayName: String?,
        email: String?,
        photoUrl: Uri?
    ) {
        // Only inserts the row. The splash refresh later updates whatever row getFirst returns.
        database.userDao().insert(
            User(
                uid = uid,
                token = token,
                displayName = displayName,
                email = email,
                photoUrl = photoUrl?.toString()
            )
        )
    }

    suspend fun userSignOut() {
        // Favorites are cleared along with the user, so the next account starts empty.
        database.userDao().deleteAll()
        database.favoriteDao().deleteAll()
    }

    /**
     * Emits true once the subscription table holds at least one row, and false while it is empty.
     */
    suspend fun hasSubscription() = Transformations.map(database.subscriptionDao().loadAll()) {
        !it.isEmpty()
    }
}
