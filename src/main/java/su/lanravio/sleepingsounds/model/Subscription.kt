package su.lanravio.sleepingsounds.model

/**
 * Price is stored as text and, unlike the other fields, cannot be reassigned.
 */
data class Subscription(
    var id: Long = 0,

    var skuId: String,
    var startTime: Long,
    var endTime: Long,
    val price: String
)
