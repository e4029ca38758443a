/*
 * Checks the plug-in's purchase handling against BillingClient under stubs. Each test starts from
 * an empty, unpaid store and calls sdkInit with a Robolectric Unity activity. It then reads what
 * reached Unity from log entries tagged "Unity", which UnityPlayer writes as "object.method
 * message".
 */
package com.seltavan.googleplugin

import android.os.Looper
import com.android.billingclient.api.AccountIdentifiers
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.unity3d.player.UnityPlayerActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BillingTest {

    private val unity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    private val plugin = MainActivity()
    /**
     * SDKMgr is the GameObject and OnNotifyGooglePlayBuyConsumeSuccess the method; after the space
     * comes a JSON array of "token,account,order,product" strings.
     */
    private val consumed = "SDKMgr.OnNotifyGooglePlayBuyConsumeSuccess "

    @Before
    fun emptyStore() {
        // This companion state is shared by every test in the JVM, so an earlier test's purchases
        // or paid flag would otherwise carry over.
        BillingClient.purchases.clear()
        BillingClient.paid = false
    }

    /** Runs the main looper until Unity has received a message, five seconds at most. */
    private fun unityReceived(): List<String> {
        val end = System.currentTimeMillis() + 5000
        // Returns once any Unity entry exists, so later messages go unseen; idling runs what was
        // posted to the main looper, and the sleep gives other threads time to post.
        while (ShadowLog.getLogsForTag("Unity").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return ShadowLog.getLogsForTag("Unity").map { it.msg }
    }

    @Test
    fun paidOrderIsConsumedAndSentToUnity() {
        plugin.sdkInit("a client id", unity)
        BillingClient.paid = true

        plugin.payForOrder("player", "order 7", "gems")

        val sent = unityReceived()
        assertEquals(1, sent.size)
        assertTrue(sent[0], Regex("""${consumed}\["[\w-]+,player,order 7,gems"]""").matches(sent[0]))
        assertTrue(BillingClient.purchases.isEmpty())
    }

    @Test
    fun initConsumesOwnedPurchasesOfTheLast72Hours() {
        // Purchases are 0, 1 and 73 hours old; 73 × 3,600,000 ms = 262,800,000 ms lies past 72
        // hours (259,200,000 ms), so only "old" must stay in the store.
        for ((token, hoursAgo) in listOf("a" to 0, "b" to 1, "old" to 73)) {
            BillingClient.purchases[token] = Purchase(token, System.currentTimeMillis() - hoursAgo * 3_600_000L,
                arrayListOf("gems"), AccountIdentifiers("player", "order $token"))
        }

        plugin.sdkInit("a client id", unity)

        val sent = unityReceived()
        assertEquals(1, sent.size)
        val entries = JSONArray(sent[0].removePrefix(consumed))
        assertEquals(setOf("a,player,order a,gems", "b,player,order b,gems"),
            (0 until entries.length()).map { entries.getString(it) }.toSet())
        assertEquals(setOf("old"), BillingClient.purchases.keys)
    }

    @Test
    fun payForOrderLaunchesTheFlowOnlyAfterInit() = runBlocking {
        assertEquals("-1 => null", plugin.payForOrderSuspend("player", "order 7", "gems"))

        plugin.sdkInit("a client id", unity)
        assertEquals("0", plugin.payForOrderSuspend("player", "order 7", "gems"))
        // paid is still false, so the stub cancels the flow through the listener and stores no
        // purchase.
        assertTrue(BillingClient.purchases.isEmpty())
    }
}
