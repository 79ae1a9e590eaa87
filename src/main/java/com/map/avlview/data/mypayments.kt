/*
 * Mutable global payment state for a checkout flow: amounts, rate selection, card and billing
 * details. clear() resets only part of it. These Stripe fields are separate from the like-named
 * globals in SharedUtilityFunctions.
 */
package com.map.avlview.data

import com.map.avlview.model.CardAVL

class mypayments {
 companion object{

     var NetAmount  = 0.0
    var discountbyCoupon = 0.0
     var amountPayable = 0.0
     var rate = 0.0
     var rateId: Long = 0L
    var convFactor = 0

     var gStripeCustId: String? = null
     var gStripeSelectedCard: CardAVL? = null
     var gStripeCardSource: String? = null
     var gStripeTxnId: String? = null
     var StripeCustInfo: Any? = null
     var allExpired = "Y"

     var bill_fname = ""
     var bill_addr = ""
     var bill_city = ""
     var bill_state = ""
     var bill_country = ""
     var bill_pin = ""
     var selRate = ""
     var renewIndex = -1
     var selectedCountry = ""
     var payableTotal = ""


     /**
      * Resets the Stripe and rate fields and sets allExpired back to "Y"; NetAmount, discounts,
      * billing fields, selRate, renewIndex and payableTotal keep their values.
      */
     fun clear(){

         gStripeCustId  = null
         gStripeCardSource = null
         StripeCustInfo = null
         gStripeTxnId = null
         allExpired = "Y"
         gStripeSelectedCard = null
         StripeCustInfo = null
         rateId = 0L
         rate = 0.0
         convFactor = 0

     }



 }
}
