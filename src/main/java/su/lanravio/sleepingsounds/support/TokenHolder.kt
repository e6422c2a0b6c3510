package su.lanravio.sleepingsounds.support

import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.LinkedBlockingQueue

object TokenHolder {
    private var token: String? = null
    /** When the cached token expires, in seconds since the epoch; 0 until Firebase has told. */
    private var expiresAt = 0L

    fun keep(token: String){
        this.token = token
    }

    fun get(): String? {
        val token = this.token
        if (token != null && System.currentTimeMillis() / 1000 < expiresAt) return token //cached value

        val blockingQueue = LinkedBlockingQueue<String>(1)
        val currentUser = FirebaseAuth.getInstance().currentUser
        // without a signed-in user nothing would ever fill the queue
        currentUser?.getIdToken(false)?.addOnCompleteListener {
            if (it.isSuccessful && it.result?.token != null) {
                this.token = it.result?.token!!
                expiresAt = it.result!!.expirationTimestamp
                blockingQueue.put(this.token!!)
                return@addOnCompleteListener
            }
            // A failed or empty token still puts an empty string, so take() below returns instead
            // of waiting forever; it becomes null.
            blockingQueue.put("")
        } ?: return null
        // Blocks the calling thread until the completion listener puts a value.
        val result = blockingQueue.take()
        return if (result.isNullOrEmpty()) null else result
    }

    fun authorized(): Boolean = FirebaseAuth.getInstance().currentUser?.let {
        return@let !it.isAnonymous
    } ?: false
}
