/*
 * Drives sign-in twice on one plug-in: signIn makes the Unity activity start MainActivity, which
 * asks for a result with code 9002. The test answers that request with the account's extras, or
 * with none. getLoginResult reports "Logining" while the request is open, then the account or
 * error 12501.
 */
package com.seltavan.googleplugin

import android.app.Activity
import android.content.Intent
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val unity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    private val plugin = MainActivity()

    /** Starts the activity that signIn asked for, as Android would, and answers its request. */
    private fun signInRound(answer: Intent) {
        plugin.signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(unity).nextStartedActivity)
            .setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9002, request.requestCode)
        assertEquals("""{"success":-1,"err_msg":"Logining","id":"","token":""}""", plugin.getLoginResult())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
        // Both rounds expect the activity to finish itself with result code 10 once it has handled
        // the answer.
        assertEquals(10, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signInReportsTheAccountThenTheCancel() {
        plugin.sdkInit("a client id", unity)

        signInRound(Intent().putExtra("id", "1234").putExtra("idToken", "a token"))
        assertEquals("""{"success":1,"err_msg":"","id":"1234","token":"a token"}""", plugin.getLoginResult())

        signInRound(Intent())
        // The cancel clears the id and token from the first round rather than keeping them.
        assertEquals("""{"success":0,"err_msg":"ERROR:12501","id":"","token":""}""", plugin.getLoginResult())
    }
}
