// Stand-in for Stripe's Android client (a billing service that isn't rebuilt). It checks the card
// it is handed and, like a service that is not reachable, answers unpaid: createCardToken reports
// an error. Only a test's own call (Stripe.answersPaid = true) makes it hand out a card token.
package com.stripe.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.CardParams
import com.stripe.android.model.Token
import java.util.Calendar
import java.util.UUID

/**
 * context and publishableKey are ignored here, while Stripe's client rejects a secret key given in
 * place of a publishable one.
 */
class Stripe(context: Context, publishableKey: String) {

    /**
     * idempotencyKey and stripeAccountId are not used here, while Stripe's client sends them with
     * the request.
     */
    fun createCardToken(
        cardParams: CardParams,
        idempotencyKey: String? = null,
        stripeAccountId: String? = null,
        callback: ApiResultCallback<Token>
    ) {
        val error = when {
            !answersPaid -> "Card payments are not available"
            !luhn(cardParams.number) -> "Your card number is incorrect"
            !notExpired(cardParams.expMonth, cardParams.expYear) -> "Your card has expired"
            else -> null
        }
        // Like the real client, the answer comes back on the main thread after the call returns.
        Handler(Looper.getMainLooper()).post {
            if (error != null) callback.onError(IllegalStateException(error))
            else callback.onSuccess(Token("tok_" + UUID.randomUUID().toString().replace("-", "")))
        }
    }

    private fun luhn(number: String): Boolean {
        val digits = number.filter { it != ' ' }
        if (digits.length < 12 || !digits.all { it.isDigit() }) return false
        val sum = digits.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (if (d * 2 > 9) d * 2 - 9 else d * 2) else d
        }.sum()
        return sum % 10 == 0
    }

    private fun notExpired(month: Int, year: Int): Boolean {
        val now = Calendar.getInstance()
        val fullYear = if (year < 100) 2000 + year else year
        return fullYear * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
    }

    companion object {
        /** Unpaid unless a test switches it. */
        @JvmStatic
        var answersPaid = false
    }
}
