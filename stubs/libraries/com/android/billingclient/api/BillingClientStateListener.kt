// Stand-in for Google Play Billing 4.0's BillingClientStateListener (a billing service, not rebuilt): hears the
// end of BillingClient.startConnection.
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected()
}
