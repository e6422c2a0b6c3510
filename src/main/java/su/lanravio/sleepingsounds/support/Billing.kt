/*
 * Wraps the Google Play billing client so the app can connect, load product details, start
 * purchase screens and record what the user owns in PaymentRepository. start must connect first,
 * because restorePurchases does nothing until the client is ready. restorePurchases chains two
 * async lookups. Each one loads in-app or subscription details and then reads the owned items of
 * that type, which are written to the repository on the IO dispatcher. Purchases made through
 * buyPack or buySubs come back later through onPurchasesUpdated, where they are acknowledged and
 * recorded. The client and a cache of in-app details are the state that these paths share.
 */
package su.lanravio.sleepingsounds.support

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import su.lanravio.sleepingsounds.repository.PaymentRepository

/**
 * Registers itself as the client's purchases listener, so the outcome of every purchase screen
 * arrives in onPurchasesUpdated rather than in the buy methods.
 */
class Billing(
    private val context: Context,
    val paymentRepository: PaymentRepository
) :
    PurchasesUpdatedListener {
    /**
     * Built once per Billing instance with pending purchases enabled. Pending items are then
     * ignored by the PURCHASED checks below until Play reports them as purchased.
     */
    val billingClient = BillingClient
        .newBuilder(context)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    private var billingClientStarted = false

    /**
     * Holds the in-app details from the last successful in-app query in restorePurchases or
     * getAllSku. Each success replaces the whole list, and a failure leaves the old value in
     * place.
     */
    private var skuDetails: List<SkuDetails>? = null


    /**
     * Connects only when the client is not ready. finishCallback is run by StateListener after
     * setup for any response code, so it does not mean the connection succeeded.
     */
    fun start(finishCallback: (() -> Unit)?) {
        if (!billingClient.isReady) {
            billingClient.startConnection(
                StateListener(billingClient, finishCallback)
            )
        } else {
            Log.d("Dad", "billingClient is already started")
        }
    }

    /**
     * Returns at once if the client is not connected. Otherwise it starts two independent async
     * chains, in-app and subscriptions, whose callbacks may finish in either order.
     */
    suspend fun restorePurchases(skuList: List<String>) {
        if (billingClient.isReady) {
            val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build()
            billingClient.querySkuDetailsAsync(skuDetailsParams) { result, skuDetails ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("Dad", "responseCode of querySkuDetailsAsync is OK, list: $skuDetails")
                    this.skuDetails = skuDetails
                    // Owned in-app purchases are read only after the details query succeeds, so a
                    // failed details query skips restoring in-app items.
                    queryPurchases()
                }
            }

            // The subscription ids are fixed here and do not depend on skuList.
            val subsSkus = listOf(SUBS_WEEKLY_SKUID, SUBS_YEARLY_SKUID)
            with(
                SkuDetailsParams
                    .newBuilder()
                    .setType(BillingClient.SkuType.SUBS)
                    .setSkusList(subsSkus)
                    .build()
            ) {
                billingClient.querySkuDetailsAsync(this) { result, list ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d("Dad", "responseCode of querySkuDetailsAsync is OK, subs list: $list")
                        querySubscriptions()
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the stored subscriptions. clearSubs runs first, then paySubs is called for each sku
     * of every PURCHASED entry, so a subscription that Play no longer returns is dropped. An error
     * response leaves the stored set untouched.
     */
    private fun querySubscriptions() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // The repository writes run on the IO dispatcher, off the billing callback.
                GlobalScope.launch(Dispatchers.IO) {
                    paymentRepository.clearSubs()
                    list.forEach { purchase ->
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            purchase.skus.forEach {
                                paymentRepository.paySubs(it)
                            }
                            Log.d("Dad", "purchaseState == PURCHASED, skus: ${purchase.skus}")
                        }
                    }

                }
            } else {
                Log.d("Dad", "responseCode of queryPurchasesAsync is not ok, list: ${list}, result: ${result.responseCode}")
            }
        }
    }

    /**
     * Unlike querySubscriptions, nothing is cleared first, so stored in-app items remain even if
     * Play stops returning them. pay receives the same skus again on each call.
     */
    private fun queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                GlobalScope.launch(Dispatchers.IO) {
                    list.forEach { purchase ->
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            purchase.skus.forEach {
                                paymentRepository.pay(it)
                            }
                            Log.d("Dad", "responseCode of queryPurchasesAsync is OK, list: ${purchase.skus}")
                        }
                    }
                }
            } else {
                Log.d("Dad", "responseCode of queryPurchasesAsync is not ok, list: ${list}, result: ${result.responseCode}")
            }
        }
    }

    /**
     * Only refreshes the skuDetails cache. It does not check isReady and writes nothing to the
     * repository.
     */
    suspend fun getAllSku(skuList: List<String>) {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)
            .build()

        Log.d("Dad", "getAllSku, list: $skuList")
        billingClient.querySkuDetailsAsync(skuDetailsParams) { result, skuDetails ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d("Dad", "responseCode is OK, list: $skuDetails")
                this.skuDetails = skuDetails
            }
        }

    }

    fun stop() {
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    /**
     * Looks up one in-app product and opens the purchase screen only if Play returns an entry with
     * that exact id. A null list or an entry with a different id is only logged.
     */
    fun buyPack(activity: Activity, packSkuId: String) {
        with(
            SkuDetailsParams
                .newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(listOf(packSkuId))
                .build()
        ) {
            billingClient.querySkuDetailsAsync(this) { result, list ->
                Log.d("Dad", "buyPack onSkuDetailsResponse: result: ${result.responseCode}, details: $list")
                // Matching by id, rather than taking the first entry, keeps a response for another
                // product from starting a flow.
                val targetDetails = list?.firstOrNull { it.sku == packSkuId }
                if (targetDetails != null) {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(targetDetails)
                        .build()
                    // This code only tells whether the screen could be launched. The purchase
                    // itself is reported through onPurchasesUpdated.
                    val responseCode = billingClient.launchBillingFlow(activity, flowParams).responseCode

                    Log.d("Dad", "responseCode of billing flow: ${responseCode}")
                } else {
                    Log.d("Dad", "targetDetails is null")
                }

            }
        }

    }

    /**
     * Works like buyPack, but looks the id up as a SUBS product.
     */
    fun buySubs(activity: Activity, subSkuId: String) {
        with(
            SkuDetailsParams
                .newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(listOf(subSkuId))
                .build()
        ) {
            billingClient.querySkuDetailsAsync(this) { result, list ->
                Log.d("Dad", "buySubs onSkuDetailsResponse: result: ${result.responseCode}, details: $list")
                val targetDetails = list?.firstOrNull { it.sku == subSkuId }
                if (targetDetails != null) {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(targetDetails)
                        .build()
                    val responseCode = billingClient.launchBillingFlow(activity, flowParams).responseCode

                    Log.d("Dad", "responseCode of billing flow: ${responseCode}")
                } else {
                    Log.d("Dad", "targetDetails is null")
                }

            }
        }

    }

    /**
     * callback runs only when the id is found, so on an error or an unknown id the caller gets no
     * call at all. The value it receives is the formatted price text from SkuDetails.
     */
    fun getSubPrice(subSkuId: String, callback: (price: String) -> Unit) {
        with(
            SkuDetailsParams
                .newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(listOf(subSkuId))
                .build()
        ) {
            billingClient.querySkuDetailsAsync(this) { result, list ->
                Log.d("Dad", "getSubPrice onSkuDetailsResponse: result: ${result.responseCode}, details: $list")
                val targetDetails = list?.firstOrNull { it.sku == subSkuId }
                if (targetDetails != null) {
                    val price = targetDetails.price
                    callback(price)
                    Log.d("Dad", "targetDetails: $targetDetails")
                } else {
                    Log.d("Dad", "targetDetails is null")
                }

            }
        }

    }

    /**
     * Each PURCHASED item gets its own IO coroutine, which acknowledges it if needed and then
     * passes its skus to pay. Pending items are skipped until a later update delivers them as
     * purchased.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d(
            "Dad",
            "onPurchasesUpdated result: ${result.responseCode}, purchases: ${purchases}"
        )
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach { purchase ->
                Log.d("Dad", "onPurchasesUpdated forEach skus: ${purchase.skus}")
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    GlobalScope.launch(Dispatchers.IO) {
                        // Already acknowledged purchases are not acknowledged again. The
                        // acknowledge result is only logged, and pay runs without waiting for it.
                        if (!purchase.isAcknowledged) {
                            val acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                            billingClient.acknowledgePurchase(
                                acknowledgePurchaseParams.build(),
                                AcknowledgePurchaseResponseListener {
                                    Log.d(
                                        "Dad",
                                        "onPurchasesUpdated acknowledgePurchase: responseCode: ${it.responseCode}"
                                    )
                                }
                            )
                        }

                        purchase.skus.forEach {
                            paymentRepository.pay(it)
                        }

                    }
                }
            }
        }
        // Already owned: reload the owned purchases and subscriptions
        if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases()
            querySubscriptions()
        }
    }



    /**
     * A nested class rather than an inner one, so it keeps its own reference to the client and not
     * to the Billing instance.
     */
    class StateListener(
        private val billingClient: BillingClient,
        private val finishCallback: (() -> Unit)?
    ) : BillingClientStateListener {
        /**
         * Allows three reconnect attempts over the listener's lifetime, and the count is never
         * reset, so a fourth disconnect is left alone. Each start call creates a new listener with
         * a fresh count.
         */
        private var retryCount = 3
        override fun onBillingSetupFinished(result: BillingResult) {
            Log.d("Dad", "onBillingSetupFinished, result: ${result.responseCode}")
            // Runs for any response code, errors included.
            finishCallback?.invoke()
        }

        override fun onBillingServiceDisconnected() {
            Log.d("Dad", "onBillingServiceDisconnected")
            if (retryCount > 0) {
                Log.d("Dad", "retry to connect")
                retryCount--
                billingClient.startConnection(this)
            }
        }
    }

    companion object {
        const val SUBS_WEEKLY_SKUID = "weekly"
        const val SUBS_WEEKLY_PRICE = "2.9$"
        const val SUBS_YEARLY_SKUID = "yearly"
        const val SUBS_YEARLY_PRICE = "39$"
    }
}
