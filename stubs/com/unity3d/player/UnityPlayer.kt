// Stand-in for the Unity engine's Android player, which only a Unity build ships. It logs under the
// tag "Unity" what the engine would hand to a GameObject's method.
package com.unity3d.player

import android.app.Activity
import android.util.Log

open class UnityPlayerActivity : Activity()

object UnityPlayer {
    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, message: String) {
        Log.i("Unity", "$gameObject.$method $message")
    }
}
