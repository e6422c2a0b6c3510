// Stand-in for Google Play Billing 4.0, its catalogue (a helper of the BillingClient stand-in, not a library class): the stand-in's catalogue of SKUs and prices.
// Subscriptions "weekly" and "yearly"; in-app products are the payable packs' skuIds of the backend
// replacement's seed data (stubs/backend/src/main/resources/seed.json).
package com.android.billingclient.api

internal object BillingCatalogue {
    private const val PACK_PRICE = "1.99$"

    private val items: List<SkuDetails> = listOf(
        SkuDetails("weekly", BillingClient.SkuType.SUBS, "2.99$"),
        SkuDetails("yearly", BillingClient.SkuType.SUBS, "29.99$"),
        // The payable packs of seed.json: Ocean Dreams, Thunderstorm Night, Soft Static.
        SkuDetails("pack_ocean_dreams", BillingClient.SkuType.INAPP, PACK_PRICE),
        SkuDetails("pack_thunderstorm_night", BillingClient.SkuType.INAPP, PACK_PRICE),
        SkuDetails("pack_soft_static", BillingClient.SkuType.INAPP, PACK_PRICE),
    )

    fun find(type: String, sku: String): SkuDetails? = items.firstOrNull { it.type == type && it.sku == sku }
}
