// Stand-in for Stripe's PaymentConfiguration (a billing service that isn't rebuilt): it keeps
// the publishable key that the app hands it.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        private var instance: PaymentConfiguration? = null

        /**
         * Nothing here reads the instance back, while Stripe's class returns it from
         * getInstance(context).
         */
        fun init(context: Context, publishableKey: String) {
            instance = PaymentConfiguration(publishableKey)
        }
    }
}
