/*
 * Holds one payment card's details and a selection flag. The masked number and the expiry text are
 * built from number, expMonth and expYear when a row asks for them.
 */
package com.map.avlview.model

import android.content.Context

/**
 * A payment card: a saved card of the customer, or the one the user types for a renewal.
 */
class CardAVL {
    var id: String? = null
    var brand: String? = null
    var name: String? = null
    var number: String = ""
    /**
     * Text3 pads this to two digits, so "3" shows as "03"; only the last two characters of expYear
     * are shown after the slash.
     */
    var expMonth: String = ""
    var expYear: String = ""
    var cvcCheck: String = ""
    var addressLine1: String? = null
    var addressCountry: String? = null
    var addressZip: String? = null
    var selected: Boolean = false

    /** The card number as a row shows it: only the last four digits. */
    fun CardNo(): String = "**** **** **** " + number.takeLast(4)

    /** The expiry as a row shows it. */
    fun Text3(context: Context): String = expMonth.padStart(2, '0') + "/" + expYear.takeLast(2)
}
