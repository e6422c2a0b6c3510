// Stand-in for Google Play Billing 4.0's SkuDetailsParams (a billing service, not rebuilt): which SKUs, of which
// type (BillingClient.SkuType), BillingClient.querySkuDetailsAsync is asked about.
package com.android.billingclient.api

class SkuDetailsParams private constructor(internal val skus: List<String>, internal val skuType: String?) {

    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var skuType: String? = null

        fun setSkusList(skusList: List<String>): Builder = apply { skus = ArrayList(skusList) }

        fun setType(type: String): Builder = apply { skuType = type }

        fun build(): SkuDetailsParams = SkuDetailsParams(skus, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
