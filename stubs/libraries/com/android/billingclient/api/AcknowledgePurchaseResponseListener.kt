// Stand-in for Google Play Billing 4.0's AcknowledgePurchaseResponseListener (a billing service, not rebuilt):
// hears the answer of BillingClient.acknowledgePurchase.
package com.android.billingclient.api

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
