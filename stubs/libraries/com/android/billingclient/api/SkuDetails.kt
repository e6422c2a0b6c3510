// Stand-in for Google Play Billing 4.0's SkuDetails (a billing service, not rebuilt): one catalogue entry, its
// SKU id and formatted price, as BillingClient.querySkuDetailsAsync answers them.
package com.android.billingclient.api

class SkuDetails internal constructor(val sku: String, internal val type: String, val price: String) {
    override fun toString(): String = "SkuDetails(sku=$sku, type=$type, price=$price)"
}
