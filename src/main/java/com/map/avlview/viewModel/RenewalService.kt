/*
 * Each method launches one request in viewModelScope and posts to its own LiveData. The two
 * payment methods share two helpers. renewalPayment builds the request body from the subscription
 * at mypayments.renewIndex and the billing fields in mypayments. pay POSTs that body as JSON and
 * posts the parsed map to mapPayResult.
 */
package com.map.avlview.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.mypayments
import com.map.avlview.model.CardAVL
import com.map.avlview.model.StripePayment
import com.map.avlview.services.APIService
import com.stripe.android.model.Token
import kotlinx.coroutines.launch

/**
 * Renewal calls: the saved cards, the coupon, the payment of the subscription at
 * mypayments.renewIndex and the vehicles of a subscription. Each posts the parsed reply, or null
 * when the server gave none.
 */
class RenewalService : ApiViewModel() {
    val listCard = MutableLiveData<List<CardAVL>?>()
    val strDisCoupon = MutableLiveData<String?>()
    val mapPayResult = MutableLiveData<Map<String, Any?>?>()
    val mapSubVehList = MutableLiveData<Map<String, Any?>?>()

    fun getCards(stripeCustomerId: String) {
        viewModelScope.launch {
            val res = APIService.onGetAPI("mobile_getCards_v1?stripeCustomerId=" + encode(stripeCustomerId))
            // No reply, or a reply that is not a JSON array of cards, posts null.
            listCard.postValue(parse(res, object : TypeToken<List<CardAVL>>() {}.type))
        }
    }

    /** Posts "S~<percent>" for a valid code, "E~..." for an invalid one and "" on a server error. */
    fun getCouponDiscount(couponCode: String) {
        viewModelScope.launch {
            strDisCoupon.postValue(APIService.onGetAPI("mobile_getCouponDiscount_v1?couponCode=" + encode(couponCode)) ?: "")
        }
    }

    /** Pays with a new card's token or with a saved card. */
    fun doPaymentProcessStripe(token: Token?, card: CardAVL?) {
        val payment = renewalPayment("stripe")
        // A null token or card is sent as an empty string rather than left out.
        payment.stripeToken = token?.id ?: ""
        payment.stripeCardId = card?.id ?: ""
        // A customer id held in mypayments replaces the subscription's stripeId that
        // renewalPayment set; without one, the subscription's id stays.
        payment.stripeCustomerId = mypayments.gStripeCustId ?: payment.stripeCustomerId
        pay("mobile_doPaymentProcessStripe_v1", payment)
    }

    /** Pays an Indian subscription through Instamojo. */
    fun doPaymentProcessInstamojo() = pay("mobile_doPaymentProcessInstamojo_v1", renewalPayment("instamojo"))

    fun getSubscriptionVehicleList(subscriptionId: String) {
        viewModelScope.launch {
            val res = APIService.onGetAPI("mobile_getSubscriptionVehicleList_v1?subscriptionId=" + encode(subscriptionId))
            mapSubVehList.postValue(parse(res, object : TypeToken<Map<String, Any?>>() {}.type))
        }
    }

    private fun pay(method: String, payment: StripePayment) {
        viewModelScope.launch {
            val res = APIService.onPostAPI(method, Gson().toJson(payment))
            mapPayResult.postValue(parse(res, object : TypeToken<Map<String, Any?>>() {}.type))
        }
    }

    /** The renewal as DisCoupon and ExpiredPage2 left it; amounts in the currency's smallest unit. */
    private fun renewalPayment(source: String): StripePayment {
        // Throws when gSubscriptions is null or renewIndex is out of range. The exception reaches
        // the caller before any request is launched.
        val sub = SharedUtilityFunctions.gSubscriptions!![mypayments.renewIndex]
        // A convFactor of zero or less is treated as 1.
        val factor = if (mypayments.convFactor > 0) mypayments.convFactor else 1
        val payment = StripePayment()
        payment.paymentSource = source
        payment.subscriptionId = sub.subscriptionId
        payment.stripeCustomerId = sub.stripeId ?: ""
        // Rounds to the nearest whole unit, so 19.99 with factor 100 gives 1999.
        payment.totalAmount = Math.round(mypayments.amountPayable * factor)
        // Sends the factor actually applied, which is 1 when the fallback was taken.
        payment.convFactor = factor.toLong()
        payment.currency = sub.currency
        payment.cardHolderName = mypayments.bill_fname
        payment.addressLine1 = mypayments.bill_addr
        payment.country = mypayments.bill_country
        return payment
    }
}
