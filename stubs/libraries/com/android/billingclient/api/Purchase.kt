// Stand-in for Google Play Billing 4.0's Purchase (a billing service, not rebuilt): a purchase read from its
// JSON, Purchase(originalJson, signature). The BillingClient stand-in never makes one; a test may build one
// from JSON and hand it to the app's PurchasesUpdatedListener. JSON fields read: "productIds" (array) or
// "productId" (string) -> skus; "purchaseState" (2 or 4 = pending, anything else or absent = purchased);
// "acknowledged" (boolean, default false); "purchaseToken" (or "token").
package com.android.billingclient.api

import org.json.JSONException
import org.json.JSONObject

class Purchase @Throws(JSONException::class) constructor(
    private val originalJson: String,
    private val signature: String,
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    private val json = JSONObject(originalJson)

    val skus: ArrayList<String>
        get() {
            val list = ArrayList<String>()
            val ids = json.optJSONArray("productIds")
            if (ids != null) {
                for (i in 0 until ids.length()) ids.optString(i).takeIf { it.isNotEmpty() }?.let(list::add)
            } else {
                json.optString("productId").takeIf { it.isNotEmpty() }?.let(list::add)
            }
            return list
        }

    val purchaseState: Int
        get() = when (json.optInt("purchaseState", 0)) {
            2, 4 -> PurchaseState.PENDING
            else -> PurchaseState.PURCHASED
        }

    val isAcknowledged: Boolean
        get() = json.optBoolean("acknowledged", false)

    val purchaseToken: String
        get() = json.optString("purchaseToken").ifEmpty { json.optString("token") }

    override fun toString(): String = "Purchase(json=$originalJson, signature=$signature)"
}
