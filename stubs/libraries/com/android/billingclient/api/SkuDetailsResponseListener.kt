// Stand-in for Google Play Billing 4.0's SkuDetailsResponseListener (a billing service, not rebuilt): hears the
// answer of BillingClient.querySkuDetailsAsync (the list is null when the query failed).
package com.android.billingclient.api

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}
