/*
 * Records purchases in the local database. A sku matching a pack becomes a one-time Payment for
 * that pack, and the two subscription skus become Subscription rows. isPaid and hasSubscription
 * read these records back, so a pack counts as paid when it was bought itself or when either
 * subscription exists.
 */
package su.lanravio.sleepingsounds.repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.model.Payment
import su.lanravio.sleepingsounds.model.Subscription
import su.lanravio.sleepingsounds.support.TwoSourceLiveData

class PaymentRepository(private val database: SoundsDatabase) {

    suspend fun pay(sku: String) {
        val pack = database.packsDao().getBySku(sku)
        if (pack == null) {
            // A sku with no matching pack is recorded only if it is one of the two subscription
            // skus; any other sku is ignored.
            if (sku == "yearly" || sku == "weekly") {
                Log.d("Dad", "start pay sub $sku")
                paySubs(sku)
            }
        } else {
            // At most one Payment per pack, so buying the same pack again is only logged.
            if (database.paymentDao().getByPackId(pack.id) == null) {
                database.paymentDao().insert(Payment(skuId = sku, packId = pack.id))
                Log.d("Dad", "user bought $sku: pack: ${pack.serverId}, with id: ${pack.id}")
            } else {
                Log.d("Dad", "payment already exist")
            }
        }


    }

    suspend fun isPaid(pack: PackItem): Boolean {
        val yearly= database.subscriptionDao().getBySku("yearly")
        val weekly= database.subscriptionDao().getBySku("weekly")
        val payment= database.paymentDao().getByPackId(pack.id)
        return (payment != null || yearly != null || weekly != null )

    }

    /**
     * Inserts at most one row per sku, starting now; an existing row is kept unchanged, including
     * its start time.
     */
    fun paySubs (sku: String) {
        val subs = database.subscriptionDao().getBySku(sku)
        if (subs == null) {
            database.subscriptionDao().insert(Subscription(skuId = sku, startTime = System.currentTimeMillis(), endTime = 0, price = "123 $"))
        }
    }

    fun loadSubscription(skuid: String): LiveData<Boolean> {
        Log.d("Dad", "loadSubscription: ${database.subscriptionDao().getBySku(skuid)}")
        return database.subscriptionDao().loadBySku(skuid).map {
            Log.d("Dad", "loadSubscription map: $it")
            it!=null
        }
    }

    fun hasSubscription(): LiveData<Boolean> {
        // The combiner treats a null value as false, so the result is true as soon as either
        // subscription row is present.
        return TwoSourceLiveData(loadSubscription("weekly"), loadSubscription("yearly")
        ) { w, y ->
            (w == true || y == true)
        }
    }

    fun clearSubs() {
        database.subscriptionDao().clearAll();
    }

}
