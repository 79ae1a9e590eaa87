/*
 * A data holder for one vehicle's periodic service schedule, with helpers that build display
 * strings from its fields. The three frequency flags, their overdue flags and the next-service
 * texts feed getServiceTitle, which picks one text for a title line. The other helpers read the
 * last service date, odometer reading, amount spent and due status, and take labels from the
 * Context's string resources. No method changes any field.
 */
package com.map.avlview.model

import android.content.Context
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions

class VehicleServiceSchedule {

    /**
     * Most fields are plain mutable properties with empty, zero or null defaults, so an unfilled
     * instance renders empty strings or zeros rather than failing on access.
     */
    var servDatetime: Long? = null
    var vehicleId: Long? = 0
    /**
     * Typed as Any?, so any value can be stored here; the code in this class never reads it.
     */
    var serviceDueDate: Any? = null
    var lastServiceDate: Any? = null
    var month_year: String? = null
    var date_expanded: String? = null

    var periodicServiceId: String? = ""
    var completedServiceId: String? = ""
    var vehicleCode: String? = ""
    var periodicServiceDesc: String = ""
    var stringValue: String? = ""

    var serviceDueMileage: String? = ""
    var timeInterval: String? = ""
    var timeUnit: String? = ""
    var distanceInterval: String? = ""
    var distanceUnit: String? = ""
    var alertEnabled: String? = ""
    var alertMode: String? = ""
    var reminderDays: Int? = 0
    var currentReminderDays: Int? = 0
    var reminderDistance: Int? = 0
    var currentReminderDistance: Int? = 0
    var odometerValue: String? = ""
    var milesTo: String? = ""
    var dueStatus: String? = ""
    var serviceDueDateStr: String? = ""
    var lastServiceDateStr: String = ""

    var timeBasedFrequency: String? = ""
    var distanceBasedFrequency: String? = ""
    var amount: Long? = 0
    var periodicServiceIds: String? = ""
    var service_interval_text: String? = ""
    var next_service_time_text: String? = ""
    var next_service_distance_text: String? = ""
    var time_threshold: Long? = 0
    var distance_threshold: Long? = 0
    var sms: String? = ""
    var email: String? = ""
    var twitter: String? = ""
    var overdue: String? = null
    var nextServiceEditStr: String? = ""
    var manuallySetNextReminder: String? = ""
    var mileage_overdue: String? = ""
    var date_overdue: String? = ""

    var id: Long? = 0L
    var tag: String? = ""
    var currentOdometer: Long? = 0L
    var last_service_date_text: String? = ""
    var amountSpent: String? = ""
    var engineHrValue: String? = ""

    var currentEngineHr: Double? = 0.0
    var serviceDueEngineHr: String? = ""
    var remiderEngineHr: Int? = 0
    var engineHrToNextService: String? = ""
    var engineHrOverdue: String? = ""
    var engineHrBasedFrequency: String? = ""
    var next_service_engineHr_text: String? = ""
    var engineHrInterval: String? = ""
    var engineHr_threshold: Long? = 0

    /**
     * The Double fields sit beside same-named String fields; only amountSpentDouble is read here,
     * by displayPrice, which ignores amountSpent.
     */
    var amountSpentDouble: Double? = 0.0
    var engineHrValueDouble: Double? = 0.0
    var odometerValueDouble: Double? = 0.0
    var serviceDueMileageDouble: Double? = 0.0
    var reminderDistanceDouble: Double? = 0.0
    var serviceDueEngineHrDouble: Double? = 0.0

    /**
     * A null amountSpentDouble prints as "null", since Kotlin's toString on a null receiver gives
     * that text; 12.5 gives the currency code, a space, then "12.5".
     */
    fun displayPrice(context: Context): String {
        return SharedUtilityFunctions.gCurrency + " " + this.amountSpentDouble.toString()
    }
    fun displayDesc(context: Context): String {
        // Only the exact code "ar" takes the Arabic branch, which puts an Arabic word where the
        // other branch has the @ sign, joined straight to odometerValue with no space.
        return if (SharedUtilityFunctions.lang.equals("ar")) {
            context.resources.getString(R.string.lang_service_on) + " " + this.lastServiceDateStr + " عند" + this.odometerValue + " " + context.resources.getString(R.string.lang_kms)
        } else {
            context.resources.getString(R.string.lang_service_on) + " " + this.lastServiceDateStr + " @" + this.odometerValue + " " + context.resources.getString(R.string.lang_kms)
        }
    }
    /**
     * Only "R" and "A" map to labels; any other status, null included, gives an empty string.
     */
    fun overDueMessage(context: Context): String {
        return if(this.dueStatus == "R") {
            context.resources.getString(R.string.lang_text_Overdue)
        } else if(this.dueStatus == "A"){
            context.resources.getString(R.string.lang_text_Due_soon)
        } else {
            ""
        }
    }
    /**
     * Any exception, such as a missing string resource, is caught and yields an empty title.
     */
    fun getServiceTitle(context:Context) : String {
        try {
            var next_service_time_text: String? = ""
            // The nullable equals extension is case-sensitive here and returns false for a null
            // flag, so a text is only taken when its flag is exactly "Y".
            if(timeBasedFrequency.equals("Y", false)){
                // When the overdue flag is "Y", a null field text is copied as null; null is not
                // equal to "" and so counts as present in the choice below.
                if(date_overdue.equals("Y", false)){
                    next_service_time_text = this.next_service_time_text
                } else {
                    next_service_time_text = this.next_service_time_text ?: ""
                }
            }
            var next_service_distance_text: String? = ""
            if(distanceBasedFrequency.equals("Y", false)){
                if(mileage_overdue.equals("Y", false)){
                    next_service_distance_text = this.next_service_distance_text
                } else {
                    next_service_distance_text = this.next_service_distance_text ?: ""
                }
            }
            var next_service_engineHr_text: String? = ""
            if(engineHrBasedFrequency.equals("Y", false)){
                if(engineHrOverdue.equals("Y", false)){
                    next_service_engineHr_text = this.next_service_engineHr_text
                } else {
                    next_service_engineHr_text = this.next_service_engineHr_text ?: ""
                }
            }
            // Falls back to the last service text when no frequency yields a next-service text
            var next_service: String?
            if(next_service_time_text == "" && next_service_distance_text == "" && next_service_engineHr_text == "") {
                // Example: time "", distance "5000 km", engine-hour "" selects the distance text;
                // if all three are "", last_service_date_text is shown.
                next_service = last_service_date_text
            } else if(next_service_time_text == "" && next_service_engineHr_text == "") {
                next_service = next_service_distance_text
            } else if(next_service_time_text == "" && next_service_distance_text == "") {
                next_service = next_service_engineHr_text
            } else if(next_service_time_text == "") {
                // Distance and engine-hour texts are both set: the distance text wins.
                next_service = next_service_distance_text
            } else {
                // Any non-empty time text wins, whatever the distance and engine-hour texts hold.
                next_service = next_service_time_text
            }
            return context.resources.getString(R.string.lang_next_service) + " : " + next_service
        } catch (ex: Exception) {
            return ""
        }
    }
}
