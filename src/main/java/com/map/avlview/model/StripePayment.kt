/*
 * Mutable bag of Stripe payment details covering customer, card, billing address, contact, pricing
 * and error text. String fields start as empty strings and numeric ones as 0, though any field may
 * later be set to null.
 */
package com.map.avlview.model

class StripePayment {
    var paymentDescription:String?=""
    var stripeCustomerId:String?=""
    var cardHolderName:String?=""
    var subscriptionId:String?=""
    var discountPercentval:Long?=0
    var discountAmount:Long?=0
    var stripeCardId:String?=""
    var addressLine1:String?=""
    var addressLine2:String?=""
    var stripeToken:String?=""
    var totalAmount:Long?=0
    var firstName:String?=""
    var currency:String?=""
    var lastName:String?=""
    var convFactor:Long?=0
    var taxPercent:Long?=0
    var taxAmount:Long?=0
    var country:String?=""
    /**
     * subTotal, taxAmount, discountAmount and totalAmount are independent fields, and nothing in
     * this class derives one from another.
     */
    var subTotal:Long?=0
    var email:String?=""
    var state:String?=""
    var city:String?=""
    var amount:Long?=0
    var rate:Long?=0
    var qty:Long?=0
    var zip:Long?=0
    var isd:Long?=0
    var mob:Long?=0
    var callBackUrl:Long?=0
    var stripeCountry:String?=""
    var endDate:String?=""
    var countryName:String?=""
    var paymentUrl:String?=""
    var userDet:String?=""
    var paymentSource:String?=""
    var pgErrors:String?=""
}
