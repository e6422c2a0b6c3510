// Stand-in for Google Play Billing 4.0's PurchasesResponseListener (a billing service, not rebuilt): hears the
// answer of BillingClient.queryPurchasesAsync.
package com.android.billingclient.api

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}
