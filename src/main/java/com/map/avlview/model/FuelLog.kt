/*
 * FuelLog holds one fuel log record as mutable properties and formats some of them for display.
 * Price text is built from the preformatted amountSpnt string and the shared currency, not from
 * the numeric amount. The description helper checks the shared language code on each call, so
 * switching it changes the next result.
 */
package com.map.avlview.model

import android.content.Context
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions

public class FuelLog {
    public var fuelLogDate : Any? = null
    public var fuelLogTime : Any? = null
    public var rflDatetime : Any? = null
    public var vehicleId: Long? = 0
    /**
     * Copies vehicleId once, when the object is built, so it starts at 0, and later changes to
     * vehicleId do not reach it.
     */
    public var refuelId: Long? = vehicleId
    public var fuelLogDateStr: String? = ""
    public var fuelLogtime: String? = ""
    public var odometer : Double? = 0.0
    public var liters : Double? = 0.0
    public var amount : Double? = 0.0
    public var pricePerLiter : Double? = 0.0
    public var fullTank: String? = ""
    public var id: Int? = 0
    public var vehicleName : String? = ""
    public var amountSpnt: String? = ""
    public var pricePerLtr: String? = ""
    public var Month_year: String? = ""
    public var Date_expanded: String? = ""

    /**
     * Uses the string amountSpnt, so the numeric amount and pricePerLiter fields have no effect on
     * this text.
     */
    public fun displayPrice():String{
        return SharedUtilityFunctions.gCurrency + " " + amountSpnt
    }

    public fun displayLtrs(context: Context):String{
      return liters.toString() + " " + context.getString(R.string.lang_text_ltr)
    }

    /**
     * Both branches give the same sequence of parts. The only difference is the separator before
     * the currency: a fixed Arabic word when the language is Arabic, "@" in every other case.
     */
    public fun displayDesc(context: Context) : String{
        // Compares the shared language code with "ar" exactly, so only that exact code selects the
        // Arabic separator.
        if (SharedUtilityFunctions.lang == "ar"){
            return context.getString(R.string.lang_fuel_filledat) + " " +
                     odometer +  " " + context.getString(R.string.lang_kms) + " "  +
                    "بسعر "  + SharedUtilityFunctions.gCurrency+ " " + pricePerLiter +
                    " "+ context.getString(R.string.lang_fuel_perltr)
        }else{
            return context.getString(R.string.lang_fuel_filledat) + " " +
                    odometer +  " " + context.getString(R.string.lang_kms) + " @ "  +
                    SharedUtilityFunctions.gCurrency + " " + pricePerLiter +
                    " "+ context.getString(R.string.lang_fuel_perltr)
        }
    }
}
