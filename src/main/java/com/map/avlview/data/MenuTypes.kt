/*
 * Integer menu identifiers in a companion object, compared by value; some names share a number, so
 * a check for one also matches the other.
 */
package com.map.avlview.data

class MenuTypes {
    companion object{
        val mVehicleInfo = 353
        val mAlerts  = 356
        val mServiceMaintanance  = 355

        val sServiceLog = 369
        val sServiceReminder = 367
        /**
         * Same value as sServiceReminder (367), so code matching on 367 cannot tell these two
         * entries apart.
         */
        val sRenewalReminder = 367
        val sFuelLog = 370
        /**
         * Equal to mVehicleInfo (353); the two are interchangeable wherever the raw number is
         * compared.
         */
        val mMapview = 353

        val sInfoOdoUpdate  = 358
        val sInfoTripeDetails  = 359
        val sInfoUsage  = 360
        val sInfoImmobize  = 361
        val sMapHistory  = 363
        val sMapGeoFence  = 364
    }
}
