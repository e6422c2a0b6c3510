// Stand-in for Google Play Billing 4.0's BillingClient (a billing service, not rebuilt). It connects at once,
// answers the SKUs of its small catalogue (BillingCatalogue) with prices, and ANSWERS UNPAID: launchBillingFlow
// returns OK but no purchase is ever made (the purchases listener then hears USER_CANCELED), and
// queryPurchasesAsync answers OK with an empty list. Like the real client, every callback arrives on the main
// thread (posted to the main Looper).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class BillingClient private constructor(
    private val context: Context,
    private val purchasesUpdatedListener: PurchasesUpdatedListener,
) {
    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchasesEnabled = false

        fun enablePendingPurchases(): Builder = apply { pendingPurchasesEnabled = true }

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient {
            val l = requireNotNull(listener) { "Please provide a valid listener for purchases updates." }
            require(pendingPurchasesEnabled) { "Support for pending purchases must be enabled." }
            return BillingClient(context.applicationContext ?: context, l)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var connected = false

    /** True once the connection set up by [startConnection] is in place, until [endConnection]. */
    val isReady: Boolean
        get() = connected

    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            connected = true
            listener.onBillingSetupFinished(result(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        connected = false
    }

    /** Answers the requested SKUs of [params]'s type that are in the catalogue, in the requested order. */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        if (!connected) {
            post { listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null) }
            return
        }
        val type = params.skuType
        if (type != SkuType.INAPP && type != SkuType.SUBS) {
            post { listener.onSkuDetailsResponse(result(BillingResponseCode.DEVELOPER_ERROR, "SKU type must be set"), null) }
            return
        }
        val found = params.skus.distinct().mapNotNull { BillingCatalogue.find(type, it) }.toMutableList()
        post { listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found) }
    }

    /** Nothing is ever bought from this stand-in: OK with an empty list while connected. */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        val code = if (connected) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED
        post { listener.onQueryPurchasesResponse(result(code, "no purchases of type $skuType"), mutableListOf()) }
    }

    /**
     * Accepts the flow for a catalogue SKU (OK) but makes no purchase: the purchases listener then hears that
     * the user cancelled.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return result(BillingResponseCode.SERVICE_DISCONNECTED)
        val sku = params.skuDetails
        if (BillingCatalogue.find(sku.type, sku.sku) == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "${sku.sku} is not in the catalogue")
        }
        Log.d(TAG, "billing flow for ${sku.sku} from ${activity.javaClass.simpleName}: answered unpaid")
        post {
            purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "stand-in: no purchase is made"),
                null
            )
        }
        return result(BillingResponseCode.OK)
    }

    /** This stand-in has made no purchase, so it owns nothing to acknowledge. */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val code = if (connected) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.SERVICE_DISCONNECTED
        post { listener.onAcknowledgePurchaseResponse(result(code, "unknown purchase token ${params.purchaseToken}")) }
    }

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    private fun result(code: Int, message: String = ""): BillingResult =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    companion object {
        private const val TAG = "BillingClient"

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}
