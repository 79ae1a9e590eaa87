// Stand-in for Stripe's ApiResultCallback (a billing service that isn't rebuilt): how the Stripe
// stand-in hands back its answer.
package com.stripe.android

interface ApiResultCallback<in ResultType : Any> {
    fun onSuccess(result: ResultType)
    fun onError(e: Exception)
}
