/*
 * FuelEntry holds one fuel or cost record as mutable properties and turns a few of them into
 * display text for the UI. Most fields start as empty strings or zero, while the date and time
 * fields start as null. The display helpers read localized labels from the passed Context and the
 * currency from the shared SharedUtilityFunctions.gCurrency value. Their output therefore follows
 * whatever currency is set at the moment of the call, not when the entry was filled.
 */
package com.map.avlview.model

import android.content.Context
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions

class FuelEntry {
    var date_expanded: String? = null
    var month_year: String? = null
    /**
     * Typed as Any, so whatever sets it decides the runtime type, and readers must check or cast
     * before use.
     */
    var occurTimeDate: Any? = null
    var refuelTime: Long? = null

    var plateCode: String? = ""
    var isFull: String? = ""
    var isReset: String? = ""
    var accountUser: String? = ""
    var country: String? = ""
    var costType: String? = ""


    var reasonCode: String? = ""
    var amount: Double? = 0.0
    var currency: String? = ""
    var description: String? = ""

    var hrCodeDriver: String? = ""
    var serviceTypeCategoryCode: String? = ""
    var serviceTypeCode: String? = ""
    var billPath: String? = ""
    var billPath1: String? = ""
    var billPath2: String? = ""
    var odometer: Double? = 0.0
    var engineHours: Double? = 0.0
    var fuelinLitre: Double? = 0.0
    var fuelCostPerLitre: Double? = 0.0
    var displayrefuelTime: String? = ""
    var displayrefuelDate: String = ""
    var vehicleModelName: String? = ""
    var vehcileName: String? = ""
    var vehicleMakeName: String? = ""
    var yearMake: String? = ""
    var errorDescription: String? = ""
    var amountString: String? = ""

    // Always built from the current currency and amount; the stored value is never read back
    var displayPrice: String = ""
        get() = SharedUtilityFunctions.gCurrency + " " + amount

    /**
     * Builds the label as filled-at text, odometer, km text, "@", currency, price per litre and
     * per-litre text, each separated by a space. Numbers use Double's string form, so an odometer
     * of 12000 shows as "12000.0".
     */
    fun displayDesc(context: Context): String {
        return context.resources.getString(R.string.lang_fuel_filledat) + " " + odometer + " " +
                context.resources.getString(R.string.lang_kms) + " @ " +
                SharedUtilityFunctions.gCurrency + " " + fuelCostPerLitre + " " +
                context.resources.getString(R.string.lang_fuel_perltr)
    }

    /**
     * Appends the localized litre label after the amount, so 40.5 gives "40.5" followed by a space
     * and the label.
     */
    fun displayLtrs(context: Context): String {
        return fuelinLitre.toString() + " " + context.resources.getString(R.string.lang_text_ltr)
    }
}
