// Stand-in for Google Play Billing 4.0's PurchasesUpdatedListener (a billing service, not rebuilt): hears the
// outcome of a billing flow (the purchases list is null when nothing was bought).
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}
