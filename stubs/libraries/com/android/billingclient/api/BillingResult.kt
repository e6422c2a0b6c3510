// Stand-in for Google Play Billing 4.0's BillingResult (a billing service, not rebuilt): a response code (see
// BillingClient.BillingResponseCode) and a debug message; made with BillingResult.newBuilder().
package com.android.billingclient.api

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {

    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK
        private var debugMessage = ""

        fun setResponseCode(responseCode: Int): Builder = apply { this.responseCode = responseCode }

        fun setDebugMessage(debugMessage: String): Builder = apply { this.debugMessage = debugMessage }

        fun build(): BillingResult = BillingResult(responseCode, debugMessage)
    }

    override fun toString(): String = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
