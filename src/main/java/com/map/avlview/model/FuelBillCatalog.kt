/*
 * Holds FuelBills, left empty until fuelBillCatalog is called.
 */
package com.map.avlview.model

class FuelBillCatalog {
    var fuelBills: Array<FuelBills> = arrayOf()
    fun fuelBillCatalog() {
        val fuelBill_1 = FuelBills(null)
        val fuelBill_2 = FuelBills(null)
        val fuelBill_3 = FuelBills(null)
        // Each plus builds a new array, so each call replaces the array with three bills whose
        // images are null.
        fuelBills = arrayOf<FuelBills>().plus(fuelBill_1).plus(fuelBill_2).plus(fuelBill_3)
    }
}
