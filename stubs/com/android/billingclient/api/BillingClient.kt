// Stand-in for Google Play Billing, whose store can't be reached here. It does the store's work on
// what it is given: the account's purchases on this device, shared by every client, and their
// consumption. It answers unpaid: a billing flow is cancelled unless a test sets paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingResult(val responseCode: Int)

private val OK = BillingResult(BillingClient.BillingResponseCode.OK)
private val USER_CANCELED = BillingResult(1)
private val ITEM_NOT_OWNED = BillingResult(8)
private val SERVICE_DISCONNECTED = BillingResult(-1)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

class Purchase(
    val purchaseToken: String,
    val purchaseTime: Long,
    val skus: ArrayList<String>,
    val accountIdentifiers: AccountIdentifiers?,
) {
    /**
     * Every purchase here is PURCHASED; in Play Billing the state comes from the store and can
     * also be PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetails(val sku: String)

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class SkuDetailsParams(val skus: List<String>) {
    class Builder {
        private var skus = listOf<String>()
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        /**
         * The type is ignored here, while Play Billing queries only products of that type.
         */
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails, val accountId: String?, val profileId: String?) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        private var accountId: String? = null
        private var profileId: String? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun setObfuscatedAccountId(accountId: String) = apply { this.accountId = accountId }
        fun setObfuscatedProfileId(profileId: String) = apply { this.profileId = profileId }
        fun build() = BillingFlowParams(skuDetails, accountId, profileId)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private lateinit var purchaseToken: String
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    internal var connected = false

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    /**
     * Setup finishes inside this call; Play Billing reports it to the listener later,
     * asynchronously.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        connected = true
        stateListener.onBillingSetupFinished(OK)
    }

    fun endConnection() {
        connected = false
    }

    fun queryPurchasesAsync(type: String, responseListener: PurchasesResponseListener) {
        if (connected) responseListener.onQueryPurchasesResponse(OK, purchases.values.toList())
        else responseListener.onQueryPurchasesResponse(SERVICE_DISCONNECTED, emptyList())
    }

    fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) {
        val result = when {
            !connected -> SERVICE_DISCONNECTED
            purchases.remove(params.purchaseToken) == null -> ITEM_NOT_OWNED
            else -> OK
        }
        responseListener.onConsumeResponse(result, params.purchaseToken)
    }

    /**
     * No screen is shown, and the listener hears the outcome before this returns; Play Billing
     * shows the purchase screen over activity and reports later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return SERVICE_DISCONNECTED
        if (!paid) {
            listener.onPurchasesUpdated(USER_CANCELED, null)
            return OK
        }
        val purchase = Purchase(UUID.randomUUID().toString(), System.currentTimeMillis(),
            arrayListOf(params.skuDetails.sku), AccountIdentifiers(params.accountId, params.profileId))
        purchases[purchase.purchaseToken] = purchase
        listener.onPurchasesUpdated(OK, listOf(purchase))
        return OK
    }

    object BillingResponseCode {
        const val OK = 0
    }

    companion object {
        /** The purchases that the store holds for the device's account, by token. */
        val purchases = LinkedHashMap<String, Purchase>()

        /** Whether billing flows are paid for; only a test sets it. */
        var paid = false

        fun newBuilder(context: Context) = Builder(context)
    }
}

/**
 * Every SKU asked for comes back; Play Billing returns only products set up for the app.
 */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    if (connected) SkuDetailsResult(OK, params.skus.map { SkuDetails(it) })
    else SkuDetailsResult(SERVICE_DISCONNECTED, null)
