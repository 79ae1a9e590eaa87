/*
 * Holds one subscription's plan, quantity, rate, currency, tax and expiry fields, and builds
 * localized display strings and amounts from them. Some methods add tax_percent onto the field
 * rate. getItemTotal and getTax instead take the rate or total as an argument. Both return a
 * MultiValueRet built from the number and its two-decimal string, so a caller can pass
 * getItemTotal's number into getTax.
 */
package com.map.avlview.model

import android.content.Context
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions

class Subscription {
    var plan: String? = ""
    var servicePlanId: String? = ""
    var countryId: String? = ""
    var serviceId: String? = ""
    var qty: Int = 0
    var country: String? = ""
    var endDt:String? = ""
    var currency: String? = ""
    var subscriptionId: String? = ""
    var expStatus: String? = ""
    var rate: Double = 0.0
    var convFactor: Double = 0.0
    var prefered_plan: String? = ""
    var product_id: String? = ""
    var client_pref_payment_plan_id: String? = ""
    var discount_percent: Double? = 0.0
    var discount_amount: Double? =0.0
    var tax_percent: Double = 0.0
    var parent_user_id: Double? = 0.0
    var selected:Boolean = false
    var stripeId: String? = null

    fun getDisplayDate(context: Context): String{
        // Only expStatus "Y" picks the expired label, and every other value picks the expires
        // label; endDt is parsed with dateFormatSimple and re-rendered with dateFomat_Hyphon.
        return if(expStatus=="Y") context.resources.getString(R.string.lang_sub_txt_expiredon)+" "+ endDt?.let {
            SharedUtilityFunctions.dateFomat_Hyphon.format(SharedUtilityFunctions.dateFormatSimple.parse(endDt))
        } else context.resources.getString(R.string.lang_sub_txt_expireson)+" "+ endDt?.let{
            SharedUtilityFunctions.dateFomat_Hyphon.format(SharedUtilityFunctions.dateFormatSimple.parse(endDt))
        }
    }

    fun getDisplayQty(context: Context): String{
        // The plural label is used only when qty is above 1, so 0 and 1 both take the singular.
        return "(" + qty.toString()+ (if(qty>1) context.resources.getString(R.string.lang_text_vehicles) else context.resources.getString(R.string.lang_Vehicle)) + ")"
    }

    fun getDisplayQtyDiscount(context: Context,totalPayable:Double): String{
        return "("+qty+" "+ context.resources.getString(R.string.lang_text_vehicles)+" X "+rate +" "+currency+") "+ totalPayable+" "+currency
    }

    private fun getTaxText(context: Context): String{
        return if(tax_percent>0) context.resources.getString(R.string.lang_inclusivetax) else ""
    }

    fun getDisplayQtyInvoice(context: Context): String{
        // The local copy shadows the field, so adding tax never changes the stored rate; for
        // example, a rate of 100 with tax_percent 5 shows 105.0.
        var rate  = rate

        try{
            if(tax_percent > 0) {
                rate = rate + (tax_percent / 100 * rate)
            }
        }catch (ex:java.lang.Exception){}



        return qty.toString()+" "+context.resources.getString(R.string.lang_text_vehicles)+" X "+rate+" "+currency
    }

    fun getDisplayQty(context: Context,_rate:Double): String{
        val _amt = this.qty*_rate
        return "("+this.qty.toString()+" "+context.resources.getString(R.string.lang_text_vehicles)+" X "+_rate+" "+currency+") "+_amt+" "+currency
    }



    fun getDisplayAmt(): String{
        // For example, qty 2, rate 50 and tax_percent 10 give 100 plus 10, shown as "110.00" with
        // the currency added directly after it; the decimal separator follows the default locale.
        var retVal = (qty*rate)

        try{
            if(tax_percent>0) {
                retVal = retVal+(tax_percent/100*retVal)
            }
        }catch (ex:java.lang.Exception){}


        return java.lang.String.format("%.2f",retVal)+currency
    }

   fun getItemTotal(_rate:Double):MultiValueRet{
       // This uses the passed rate rather than the field; for example, qty 3 at 20 gives 60.0 and
       // "60.00".
       var _total = (qty * _rate)
       var _tot_str = java.lang.String.format("%.2f",_total)+" "+currency;
       return MultiValueRet(_total,_tot_str)
   }

    fun getTax(_total:Double):MultiValueRet{

        var _tax = 0.0
        try{
            if(tax_percent>0) {
                // For example, a total of 60 at tax_percent 5 gives 3.0; a zero or negative
                // tax_percent leaves the tax at 0.
                _tax = ((_total * tax_percent) / 100)
            }
        }catch (ex:java.lang.Exception){}
        var _tax_str = java.lang.String.format("%.2f",_tax)+" "+currency;
        return MultiValueRet(_tax,_tax_str)

    }
}
