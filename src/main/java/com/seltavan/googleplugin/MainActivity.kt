/*
 * Connects a Unity game to Google Sign-In and Google Play Billing. `sdkInit` stores the client id
 * and the host activity, then connects a `BillingClient`. `signIn` starts a new instance of this
 * activity with `pageType` 0; that instance shows the Google sign-in screen, writes the outcome
 * into companion fields and finishes, and `getLoginResult` later reports those fields as JSON.
 * Purchases from queries and updates go through `handlePurchase`, which consumes recent purchased
 * items. Each consume response is queued as a comma-separated string and sent to Unity in batches
 * after a one-second debounce, with `consumeState` controlling whether a new batch may start.
 */
package com.seltavan.googleplugin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.querySkuDetails
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import com.seltavan.googleplugin.databinding.ActivityMainBinding
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : Activity() {

    private var binding: ActivityMainBinding? = null
    private var signInClient: GoogleSignInClient? = null
    private var billingClient: BillingClient? = null
    /**
     * Holds the latest purchase query so `onResume` and a billing disconnect can run it again.
     */
    private var lastOp: (() -> Unit)? = null
    /**
     * `RC_SIGN_IN` is used when no server client id is set and `RC_SIGN_IN_ALT` when an ID token
     * is requested; `onActivityResult` handles both codes the same way.
     */
    private var RC_SIGN_IN = 9001
    private var RC_SIGN_IN_ALT = 9002

    /**
     * Companion fields are shared by every instance: the instance Unity calls `sdkInit` on sets
     * `serverClientId` and `activity`, and the launched sign-in instance reads them and writes the
     * account results that `getLoginResult` later reads.
     */
    companion object {
        private var serverClientId: String? = null
        private var activity: Activity? = null
        private var accountId: String? = null
        private var idToken: String? = null
        private var loginError: String? = null

    }


    /** Consuming -----------------------------------------------------------------------***/

    private var consumingTokens = LinkedHashSet<String>()

    /**
     * Returns at once if the queue is empty or a batch is already pending (state not 0). Otherwise
     * it waits 1 s on the IO dispatcher so responses arriving in that window join one batch, then
     * snapshots and clears the queue and sends it as a JSON array. After resetting to 0 it calls
     * itself again if entries arrived meanwhile. For example, three responses within 300 ms
     * produce one message with three entries.
     */
    private suspend fun handleConsumes() {
        if (consumingTokens.size < 1)
            return
        if (!consumeState.compareAndSet(0, 1))
            return
        withContext(Dispatchers.IO) {
            // debounce
            delay(1000)

            // State 2 marks the copy-and-clear step; `onConsumeResponse` sees a value above 1 and
            // waits 500 ms before adding.
            consumeState.set(2)
            // Copying before clearing means the message carries a fixed snapshot, and entries
            // added after the clear wait for the next batch.
            val list = consumingTokens.clone() as LinkedHashSet<String>
            consumingTokens.clear()
            consumeState.set(1)

            UnityPlayer.UnitySendMessage("SDKMgr", "OnNotifyGooglePlayBuyConsumeSuccess", JSONArray(list).toString())
        }
        consumeState.set(0)
        if (consumingTokens.size <= 0)
            return
        handleConsumes()
    }


    /** Paying -----------------------------------------------------------------------***/

    internal suspend fun payForOrderSuspend(accountId: String, serverOrderId: String, productId: String): String {

        val idList = ArrayList<String>()
        idList.add(productId)
        val skuDetailsQuery = SkuDetailsParams.newBuilder().setSkusList(idList).setType("inapp")

        val skuDetailsResult: SkuDetailsResult? = withContext(Dispatchers.IO) {
            billingClient?.querySkuDetails(skuDetailsQuery.build())
        }
        if (skuDetailsResult?.billingResult?.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsResult?.skuDetailsList != null) {
            // Takes the first entry, matching the single id that was queried.
            val skuDetails: SkuDetails = skuDetailsResult.skuDetailsList!![0]
            val purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(accountId).setObfuscatedProfileId(serverOrderId).build()
            return (billingClient?.launchBillingFlow(activity!!, purchaseParams)?.responseCode).toString()
        }
        return "-1 => ${skuDetailsResult?.billingResult?.responseCode}"
    }


    /** Purchasing -----------------------------------------------------------------------***/

    private val onClickListener = View.OnClickListener { view ->
        onClick(view)
    }

    private fun onClick(view: View) {}

    /**
     * These wrap private methods as billing listener objects so they can be handed to the billing
     * client.
     */
    private val purchasesResponseListener = PurchasesResponseListener { billingResult, purchases ->
        onQueryPurchasesResponse(billingResult, purchases)
    }
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, list ->
        onPurchasesUpdated(billingResult, list)
    }

    private val consumeResponseListener = ConsumeResponseListener { billingResult, purchaseToken ->
        onConsumeResponse(billingResult, purchaseToken)
    }


    /**
     * Maps a purchase token to its `Purchase` so a consume response can recover the account, order
     * and product for that token.
     */
    private var purchasesByToken = HashMap<String, Purchase>()



    /**
     * Only `PURCHASED` purchases are recorded and consumed; other states are ignored.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // The window is 72 × 60 × 60 × 1000 = 259,200,000 ms, which fits in an Int before
            // widening; a purchase whose expiry is at or before now is skipped.
            val expireTime: Long = purchase.purchaseTime + 72 * 60 * 60 * 1000
            if (expireTime <= System.currentTimeMillis()) {
                // skip purchases older than 72 hours
                return
            }

            // record purchase

            purchasesByToken[purchase.purchaseToken] = purchase
            // purchase info to consum quene
            val consumeParam: ConsumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

            // The outcome arrives in `onConsumeResponse`; nothing happens if `billingClient` is
            // null.
            billingClient?.consumeAsync(consumeParam, consumeResponseListener)
        }
    }


    /**
     * 0 means idle, 1 means a batch is waiting or being sent, and 2 means the queue is being
     * copied and cleared.
     */
    private var consumeState = AtomicInteger(0)
    /**
     * Runs on a GlobalScope coroutine and queues an entry whatever the response code is.
     */
    private fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        GlobalScope.launch {
            if (consumeState.get() > 1)
                delay(500)

            val purchase = purchasesByToken[purchaseToken]

            val userId = purchase?.accountIdentifiers?.obfuscatedAccountId
            val orderId = purchase?.accountIdentifiers?.obfuscatedProfileId
            val productId = purchase?.skus?.get(0)

            val params: String
            // A known token gives "token,user,order,product"; an unknown one gives "token,,," so
            // Unity still receives the token.
            if (purchasesByToken.containsKey(purchaseToken))
                params = "$purchaseToken,$userId,$orderId,$productId"
            else params = "$purchaseToken,,,"


            consumingTokens.add(params)
            handleConsumes()

        }

    }

    /**
     * Only an OK response is processed. Each owned purchase goes through `handlePurchase`, so
     * purchases within the 72-hour window are consumed when queried again.
     */
    private fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }


    /**
     * A null list or a non-OK code is ignored.
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }

    }

    /** Login -----------------------------------------------------------------------***/

    @Throws(JSONException::class)
    fun getLoginResult(): String {
        // Checks the error first, so a failure reports 0 even though ids are cleared. A result
        // with a null id or token keeps reporting -1 with "Logining", the same as sign-in still in
        // progress.
        val json = JSONObject()
        when {
            loginError != null -> {
                json.put("success", 0)
                json.put("err_msg", loginError)
                json.put("id", "")
                json.put("token", "")
            }
            accountId != null && idToken != null -> {
                json.put("success", 1)
                json.put("err_msg", "")
                json.put("id", accountId)
                json.put("token", idToken)
            }
            else -> {
                json.put("success", -1)
                json.put("err_msg", "Logining")
                json.put("id", "")
                json.put("token", "")
            }
        }
        return json.toString()
    }


    /**
     * `getResult` with `ApiException` throws on failure. Success stores the id and token and
     * clears the error; failure clears both and stores "ERROR:" plus the status code.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account: GoogleSignInAccount = completedTask.getResult(ApiException::class.java)
            Log.d("google_plugin", "signInResult accId=" + account.id)
            Log.d("google_plugin", "signInResult accIdToken=" + account.idToken)
            print("=================================")
            accountId = account.id
            idToken = account.idToken

            loginError = null
        } catch (e: ApiException) {
            Log.w("google_plugin", "signInResult:failed code=" + e.statusCode)
            e.printStackTrace()
            accountId = null
            idToken = null
            loginError = "ERROR:" + e.statusCode
        }
    }

    /**
     * After handling either sign-in code it always sets result code 10 and finishes, so this
     * instance lives only for the sign-in round trip.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("google_plugin", "onActivityResult rec=$requestCode res=$resultCode intent=$data")

        if (requestCode == RC_SIGN_IN_ALT || requestCode == RC_SIGN_IN) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }

        setResult(10, data)
        finish()
        Log.d("google_plugin", "onActivityResult finish ")

    }

    /**
     * `pageType` 0, which is also the default when the extra is absent, starts sign-in. With a
     * `serverClientId` the ID token and email are requested; without one only the email is
     * requested. Any other `pageType` does nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding!!.root)

        when (intent.getIntExtra("pageType", 0)) {
            0 -> {

                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).let {
                    if (serverClientId == null)
                        it.requestEmail()
                    else it.requestIdToken(serverClientId!!).requestEmail()
                }.build()

                signInClient = GoogleSignIn.getClient(this, gso)

                val signInIntent: Intent? = signInClient?.signInIntent
                Log.i("google_plugin", "signIn $serverClientId")
                this.startActivityForResult(signInIntent, if (serverClientId == null) RC_SIGN_IN else RC_SIGN_IN_ALT);

            }
            else -> {
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the instance that ran `sdkInit` has a `billingClient`; on the sign-in instance this
        // call is a no-op.
        this.billingClient?.endConnection()
    }

    override fun onResume() {
        super.onResume()
        // Records and reruns the purchase query on each resume; this is a no-op where
        // `billingClient` is null.
        lastOp = { billingClient?.queryPurchasesAsync("inapp", purchasesResponseListener) }
        lastOp?.invoke()
    }


    /** init & Login  -----------------------------------------------------------------------***/

    fun payForOrder(accountId: String, serverOrderId: String, productId: String): String {

        // Starts `payForOrderSuspend` on the main dispatcher without waiting; `result` starts as
        // "-1" and is overwritten by the coroutine.
        var result = "-1"

        GlobalScope.async(Dispatchers.Main) {
            result = payForOrderSuspend(accountId, serverOrderId, productId)
        }
        return result
    }


    /**
     * Sets the shared activity and billing client that `signIn` and `payForOrder` depend on. It
     * builds the client with pending purchases enabled and the update listener attached, then
     * connects asynchronously.
     */
    fun sdkInit(clientId: String?, _activity: UnityPlayerActivity) {

        serverClientId = clientId
        activity = _activity
        billingClient = BillingClient.newBuilder(_activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build()


        // init billing client
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // On a successful setup, the owned-purchases query is stored as `lastOp` and
                    // run, so unconsumed purchases get consumed.
                    lastOp = {
                        billingClient!!.queryPurchasesAsync(
                            "inapp",
                            purchasesResponseListener
                        )
                    }
                    lastOp?.invoke()
                }
            }

            override fun onBillingServiceDisconnected() {

                // Replays the last stored query; `startConnection` is not called again here.
                lastOp?.invoke()
            }
        })


        Log.d("google_plugin", "init successed")
    }

    /**
     * Clears earlier results so `getLoginResult` reports -1 until the new outcome arrives. It then
     * launches this activity with `pageType` 0 from the stored activity, using request code 0.
     */
    fun signIn() {

        accountId = null
        idToken = null
        loginError = null

        val intent = Intent(activity, MainActivity::class.java)
        intent.putExtra("pageType", 0)
        activity?.startActivityForResult(intent, 0)



        Log.d("google_plugin", "signIn ")
    }


}
