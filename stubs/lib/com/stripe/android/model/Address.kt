// Stand-in for Stripe's Address (a billing service that isn't rebuilt): the billing address of a
// card.
package com.stripe.android.model

class Address(
    val city: String? = null,
    val country: String? = null,
    val line1: String? = null,
    val line2: String? = null,
    val postalCode: String? = null,
    val state: String? = null
)
