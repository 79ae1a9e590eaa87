/*
 * Copies a logged-in user's data into global state and fetches user-level settings from the API.
 * setDefaultValues is the entry point: it copies subscriptions, privileges, user, country code and
 * token into the SharedUtilityFunctions globals, resets vehicle id and view, and then awaits
 * getUserCurrency followed by updatePushNotificationKey. Both awaited calls catch their own
 * exceptions, so a network failure does not stop login setup. Finally it derives the plan name
 * from the user's plan code. SetSubscriptionValues and removePushNotificationKey are separate
 * helpers that read or clear the same globals.
 */
package com.map.avlview.data

import com.map.avlview.data.SharedUtilityFunctions.Companion.countryCode
import com.map.avlview.data.SharedUtilityFunctions.Companion.currentUser
import com.map.avlview.data.SharedUtilityFunctions.Companion.current_view
import com.map.avlview.data.SharedUtilityFunctions.Companion.gAssignedPrivileges
import com.map.avlview.data.SharedUtilityFunctions.Companion.gCurrency
import com.map.avlview.data.SharedUtilityFunctions.Companion.gObjectPaymentRates
import com.map.avlview.data.SharedUtilityFunctions.Companion.gPushKey
import com.map.avlview.data.SharedUtilityFunctions.Companion.gStripeCardInfo
import com.map.avlview.data.SharedUtilityFunctions.Companion.gStripeCustId
import com.map.avlview.data.SharedUtilityFunctions.Companion.gSubscriptions
import com.map.avlview.data.SharedUtilityFunctions.Companion.gVTCount
import com.map.avlview.data.SharedUtilityFunctions.Companion.gVehicle_id
import com.map.avlview.data.SharedUtilityFunctions.Companion.pname
import com.map.avlview.data.SharedUtilityFunctions.Companion.pvtToken
import com.map.avlview.model.Currency
import com.map.avlview.model.UserModel
import com.map.avlview.services.APIService

class SharedLoginFunctions {
    companion object Factory {
     suspend   fun setDefaultValues(userModel: UserModel) {

        gSubscriptions =  userModel.subscriptions
        // Appends to the existing privilege list rather than replacing it; nothing happens if
        // either the model's list or the global list is null.
        userModel.assignedPrivileges?.let { gAssignedPrivileges?.addAll(it) }
        currentUser = userModel.user
        countryCode = userModel.user.countryCode
        gVehicle_id = 0
        current_view = "dashboard"
        // Null when currentUser is null.
        gVTCount = currentUser?.vtCount
        // The stored token is overwritten only when the model carries one; otherwise the previous
        // pvtToken stays.
        userModel.pvtToken?.let {
          pvtToken = it
        }

        // Runs sequentially: the push key update starts only after the currency lookup finishes.
        getUserCurrency()
            updatePushNotificationKey()

        if (currentUser?.utype == "S" && currentUser?.utype == "P") {
        }

        // The two literals are equal, so the else branch is never taken and pname depends only on
        // vtplanCd: 2 gives "Lite", 3 "Pro", 8 "Pro-B", and any other value, including null, gives
        // "Free".
        pname = if ("vehicle"=="vehicle"){
            if(currentUser?.vtplanCd == 2){
                "Lite"
            }
            else if(currentUser?.vtplanCd == 3){
                "Pro"
            }
            else if(currentUser?.vtplanCd == 8){
                "Pro-B"
            }
            else
                "Free"
        }  else{
            "Free"
        }
    }
        /**
         * Returns true and nulls the three payment globals only when subscriptions is non-null and
         * non-empty; otherwise returns false and leaves them as they were. It never returns null.
         */
        fun SetSubscriptionValues() : Boolean?{
            if (gSubscriptions != null && gSubscriptions!!.size > 0){
                gObjectPaymentRates = null
                gStripeCustId = null
                gStripeCardInfo = null
                return true
            }
            return false
        }

        suspend fun removePushNotificationKey(): String {
            try {
                // Any failure returns "E".
                return APIService.removePushNotificationKey()
            } catch (e: Exception) {
                return "E"
            }
        }


        /**
         * Sets gCurrency from the currency symbol, falling back to the currency code when the
         * symbol is blank. Example: symbol " " with code "EUR" gives "EUR". If both are empty, the
         * "INR" test cannot match, so the result is "$". A null symbol is not equal to "", so
         * gCurrency stays null. An exception is swallowed and returns nothing to the caller.
         */
        suspend fun getUserCurrency() {
        try {
             val currencyModel: Currency? = APIService.getUserCurrency()

            if(currencyModel!=null){
                gCurrency  = currencyModel.currencySymbol
                if (gCurrency?.trim() == "")
                {
                    if (currencyModel.currencyCode != "")
                    {
                        gCurrency = currencyModel.currencyCode;
                    }
                    else
                    {
                        if (currencyModel.currencyCode == "INR")
                        {
                            gCurrency=currencyModel.currencyCode;
                        }
                        else
                        {
                            gCurrency= "$";
                        }
                    }
                }

            }

        }catch (e: Exception){

        }

        }

        suspend fun updatePushNotificationKey() {
            try {
                println("SharedUtilityFunctions.gPushKey.toString()" + (gPushKey))
                // A null gPushKey is not equal to "", so the API call is still made in that case.
                if (gPushKey != "") {
                    APIService.updatePushNotificationKey()
                }
            } catch (e: Exception) {
                println("SharedUtilityFunctions.gPushKey.toString()" + (gPushKey))
            }
        }

    }

}
