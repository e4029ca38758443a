// Stand-in for Google Sign-In in Google Play services, which can't be reached here. The sign-in
// screen that signInIntent asks for answers with an Intent whose extras "id" and "idToken" name
// the account chosen, or with none when the person cancels.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInOptions private constructor(val serverClientId: String?, val requestEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var requestEmail = options.requestEmail
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestEmail() = apply { requestEmail = true }
        fun build() = GoogleSignInOptions(serverClientId, requestEmail)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInAccount(val id: String, val idToken: String?)

class GoogleSignInClient(options: GoogleSignInOptions) {
    val signInIntent: Intent = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
        .putExtra("serverClientId", options.serverClientId)
        .putExtra("requestEmail", options.requestEmail)
}

object GoogleSignIn {
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    /** Fails with 12501, sign-in cancelled, when the result holds no account. */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra("id") ?: return Task(exception = ApiException(12501))
        return Task(GoogleSignInAccount(id, data.getStringExtra("idToken")))
    }
}
