// Stand-in for Stripe's CardParams (a billing service that isn't rebuilt): the card that the
// Stripe stand-in checks before it answers.
package com.stripe.android.model

class CardParams(
    val number: String,
    val expMonth: Int,
    val expYear: Int,
    val cvc: String? = null,
    val name: String? = null,
    val address: Address? = null
)
