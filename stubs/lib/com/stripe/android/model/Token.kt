// Stand-in for Stripe's Token (a billing service that isn't rebuilt): the card token that the
// Stripe stand-in hands out once a test has switched it to paid.
package com.stripe.android.model

class Token(val id: String)
