// Stand-in for Google Play services' Task: a finished call, holding its result or its failure.
package com.google.android.gms.tasks

class Task<T>(private val result: T? = null, private val exception: Exception? = null) {
    fun <X : Throwable> getResult(exceptionType: Class<X>): T {
        exception?.let { throw it }
        return result!!
    }
}
