package com.seltavan.googleplugin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.unity3d.player.UnityPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the plug-in as the Unity game would, with Robolectric as the Android host. It asserts
 * nothing and is no test; the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {

    @Test
    fun run() {
        val unity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        ShadowLog.stream = System.out
        val plugin = MainActivity()
        plugin.sdkInit(System.getProperty("client.id"), unity)
        plugin.signIn()
        val signIn = Robolectric.buildActivity(MainActivity::class.java, shadowOf(unity).nextStartedActivity)
            .setup().get()
        println("getLoginResult before sign-in: " + plugin.getLoginResult())

        // The person at the sign-in screen picks the account given, or cancels when none is.
        val account = System.getProperty("account.id")
        val answer = Intent()
        if (account != null) answer.putExtra("id", account).putExtra("idToken", System.getProperty("id.token"))
        shadowOf(signIn).receiveResult(shadowOf(signIn).nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)
        println("getLoginResult after sign-in: " + plugin.getLoginResult())

        val paid = plugin.payForOrder(account ?: "", System.getProperty("order.id", ""), System.getProperty("product.id", ""))
        println("payForOrder: $paid")
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("Unity received: " + ShadowLog.getLogsForTag("Unity").map { it.msg })
    }
}
