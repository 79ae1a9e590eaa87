/*
 * Keeps app-wide session state in a companion object: user, token, selected vehicle, subscription
 * and payment lists, privileges, and history and alert selections. It also holds shared date and
 * number formatters and small helpers. Callers read and write the fields directly, and clear()
 * puts the session fields back to their defaults. The helpers check privileges against
 * gAssignedPrivileges, shift dates with Calendar, compute a compass bearing between two LatLng
 * points, join a date with a display time, and set the layout direction from lang. Each formatter
 * is built once, with the default locale, when the class loads.
 */
package com.map.avlview.data

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.map.avlview.R
import com.map.avlview.model.CardAVL
import com.map.avlview.model.DashBoardView
import com.map.avlview.model.KeyValuePair
import com.map.avlview.model.MyPlans
import com.map.avlview.model.Organization
import com.map.avlview.model.PeriodicRate
import com.map.avlview.model.PushMessage
import com.map.avlview.model.Subscription
import com.map.avlview.model.TrackListMob
import com.map.avlview.model.User
import com.map.avlview.model.VehicleListView
import com.map.avlview.model.VehicleLite
import com.map.avlview.model.VehicleLocator
import com.map.avlview.utils.GeneralUtil
import java.text.DateFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SharedUtilityFunctions {
    companion object {
        var pushMessage: PushMessage? = null
        var currentUser: User? = null

        var appName = "AVL"

        /**
         * Read by setLayOutDirection; clear() leaves lang and both country codes untouched, so
         * they outlive a session reset.
         */
        var lang: String? = "en"
        var langCountryCode: String? = "GB"
        var countryCode: String? = "GB"

        var inPipMode = false

        var pvtToken = ""
        var gPushKey = ""
        var gVTCount: Int? = 0
        var gVehicle_id = 0
        var gCurrentVehicle: VehicleListView? = null
        var current_view = ""
        var veh_filtertype = "All"
        var gCurrency: String? = "INR"
        var gOdometer: Double? = 0.0
        var gOrgList: List<Organization>? = null
        var dashBoardView: DashBoardView? = null
        var gVehicleLocator: VehicleLocator? = null
        var gSubscriptions: List<Subscription>? = null
        var gsubCountryList: List<MyPlans>? = null
        var gObjectPaymentRates: List<PeriodicRate>? = null
        var gStripeCardInfo: List<CardAVL>? = null
        var gStripeCustId: String? = null
        /**
         * Holds the privileges that hasPrivilege matches by keyId; clear() swaps in a new empty
         * list rather than emptying this one.
         */
        var gAssignedPrivileges= mutableListOf<KeyValuePair>()
        var pname = "";
        var gVehicleDetails: VehicleLite? = null
        var menu_origin = ""
        /**
         * clear() resets dashboardloaded and dashloadcount, but infoloadcount, timercount and
         * billcount keep their values across it.
         */
        var dashboardloaded = false
        var dashloadcount = 0
        var infoloadcount = 0
        var timercount = 0
        var billcount = 0
        var vehicleType: String? = ""
        var immobilizer_time = ""
        var hist_dt: Date? = Date()
        var hist_opt = ""
        var hist_opt_close = false
        /**
         * Both history times are fixed once at class load to the current time in "hh:mm a" form,
         * such as "02:30 PM". That is the same shape getDBDateTime parses, and clear() does not
         * refresh them.
         */
        var hist_frm: String = SimpleDateFormat(
            "hh:mm a",
            Locale.getDefault()
        ).format(Calendar.getInstance().time)
        var hist_to: String = SimpleDateFormat(
            "hh:mm a",
            Locale.getDefault()
        ).format(Calendar.getInstance().time)
        var frmtme_disp = ""
        var totme_disp = ""
        var gOSTypeId = 1
        var tracklist: List<TrackListMob>? = null
        var alertCurrentVehicleName = ""
        var alertCurrentVehicleId: String? = ""
        var alertCurrentAlertId: String? = ""
        var alertCurrentName = ""
        var alertSelectedDate: Date = Date()

        const val LOCATION_SETTING_REQUEST = 999

        val dateDispalyFomatMonthName = SimpleDateFormat(
            "MMMM dd, yyyy",
            Locale.getDefault()
        )
        val dateDispalyFomat: SimpleDateFormat = SimpleDateFormat(
            "MMM dd, yyyy",
            Locale.getDefault()
        )

        /**
         * The pattern starts with a space, so every string formatted with it begins with a leading
         * space.
         */
        val dateDispalyFomatddmmmyyyy: SimpleDateFormat = SimpleDateFormat(
            " dd MMM, yyyy",
            Locale.getDefault()
        )

        val dateFomat_Slash: SimpleDateFormat = SimpleDateFormat(
            "dd/MM/yyyy",
            Locale.getDefault()
        )
        val dateFomatYYMMdd: SimpleDateFormat = SimpleDateFormat(
            "yyyy-MM-dd",
            Locale.getDefault()
        )
        val dateFomatday: DateFormat = SimpleDateFormat("EEEE, dd", Locale.getDefault())
        val dateFomatMonthYear: DateFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        val dateFomat_Hyphon: SimpleDateFormat = SimpleDateFormat(
            "dd-MMM-yyyy",
            Locale.getDefault()
        )
        val timeDispalyFomat: SimpleDateFormat = SimpleDateFormat(
            "hh:mm a",
            Locale.getDefault()
        )
        val timeFormathhmmss: SimpleDateFormat = SimpleDateFormat(
            "HH:mm:ss",
            Locale.getDefault()
        )
        /**
         * Unlike timeFormathhmmss, this one uses the 12-hour "hh" field.
         */
        val dateFormatSimple: SimpleDateFormat = SimpleDateFormat(
            "yyyy-MM-dd hh:mm:ss",
            Locale.getDefault()
        )
        /**
         * Built from the locale in effect at class load; a later locale change is not picked up
         * unless this var is reassigned.
         */
        var numFormat = NumberFormat.getInstance(Locale.getDefault())
        /**
         * Fixed to Locale.US so its output does not vary with the device's default locale, unlike
         * dateFomatYYMMdd.
         */
        val dateFomatYYMMdd_en: SimpleDateFormat = SimpleDateFormat(
            "yyyy-MM-dd",
            Locale.US
        )
        /**
         * Index 0 is January, matching the zero-based Calendar.MONTH values.
         */
        var MONTHS = arrayOf(
            "January",
            "February",
            "March",
            "April",
            "May",
            "Jun",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
        )

        /**
         * Returns true as soon as gAssignedPrivileges holds an entry whose keyId equals the id.
         * Otherwise it returns false, and shows an OK-only error dialog only when showAlert is
         * true and a context is given. With the defaults a missing privilege just returns false.
         */
        fun hasPrivilege(previlageId: Int, cntx: Context? = null, showAlert: Boolean = false): Boolean {

            var blReturn = false

            if(gAssignedPrivileges != null){

                // The Int id is widened to Long so it compares equal with keyId; duplicates still
                // count as one grant.
                val prevAvailables  = gAssignedPrivileges.filter { it.keyId == previlageId.toLong() }

                if(prevAvailables != null) {
                    if (prevAvailables.size > 0) {
                        blReturn = true
                    }
                    else if(showAlert && cntx != null) {

                        GeneralUtil.ShowAlertDialogOnError(cntx,
                            cntx.resources.getString(R.string.lang_avlview),
                            cntx.resources.getString(R.string.lang_hasprivilage),
                            cntx.resources.getString(R.string.lang_ok)
                        );
                    }
                }
            }

            return blReturn
        }
        /**
         * Reads the locale from the context's resource configuration instead of
         * Locale.getDefault(). API 24 and up take the first entry of the locale list; older
         * versions fall back to the single deprecated locale field.
         */
        fun getDecimalSeperatorSymbol(context: Context): Char {

            val symbols : DecimalFormatSymbols
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                symbols = DecimalFormatSymbols(
                    context.resources.configuration.locales[0]
                )
            } else {
                @Suppress("DEPRECATION")
                symbols = DecimalFormatSymbols(
                    context.resources.configuration.locale
                )
            }
            return symbols.decimalSeparator
        }

        fun addYear(date: Date?, years: Int): Date {
            val calendar = Calendar.getInstance()
            // Calendar.add normalises overflow: 29 February plus one year gives 28 February.
            calendar.time = date
            calendar.add(Calendar.YEAR, years)
            return calendar.time
        }

        /**
         * Adds months to date.
         * @param months Valid integer to add to date either positive or negative.
         * @param date Set date to add months
         */
        fun addMonth(date: Date?, months: Int): Date {
            val calendar = Calendar.getInstance()
            // Month addition clamps to the month's last day, so 31 January plus one month lands on
            // the last day of February.
            calendar.time = date
            calendar.add(Calendar.MONTH, months)
            return calendar.time
        }

        /**
         * Adds days to date.
         * @param days Valid integer to add days to date.
         * @param date Set date to add days
         */
        fun addDay(date: Date?, days: Int): Date {
            val calendar = Calendar.getInstance()
            // Adding to DAY_OF_YEAR carries into the next or previous year; day 365 of a common
            // year plus 1 gives the first day of the next year.
            calendar.time = date
            calendar.add(Calendar.DAY_OF_YEAR, days)
            return calendar.time
        }

        /**
         * Adds hours to date.
         * @param hours Valid integer to add hours to date.
         * @param date Set date to add hours.
         */
        fun addHours(date: Date?, hours: Int): Date {
            val calendar = Calendar.getInstance()
            // Hours past midnight carry into the day field, so 23:00 plus 2 gives 01:00 on the
            // following day.
            calendar.time = date
            calendar.add(Calendar.HOUR_OF_DAY, hours)
            return calendar.time
        }


        /**
         * Computes the initial great-circle bearing from fromLoc to toLoc in degrees clockwise
         * from north, in the range 0 to under 360. For example, (0,0) to (0,1) gives y = sin(dLng)
         * > 0 and x = 0, so atan2 yields 90 (east). Identical points give 0, and any exception is
         * swallowed, which also returns 0.
         */
        fun getAngleFromLocation(fromLoc: LatLng, toLoc: LatLng): Double {
            var angle = 0.0
            try {
                val fromLat = degreesToRadians(fromLoc.latitude)
                val fromLng = degreesToRadians(fromLoc.longitude)
                val toLat = degreesToRadians(toLoc.latitude)
                val toLng = degreesToRadians(toLoc.longitude)

                var dLng = toLng - fromLng
                val y: Double = Math.sin(dLng) * Math.cos(toLat)
                val x: Double = Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng)

                var brng: Double = Math.atan2(y, x) // this line returns Radians not degree
                brng = radiansToDegrees(brng)

                // atan2 returns -180..180 after conversion; adding 360 maps negatives up, so a
                // due-west result of -90 becomes 270.
                if (brng >= 0) {
                    angle = brng
                } else {

                    angle = 360 + brng
                }

            } catch (ex: Exception) {
            }
            return angle
        }

        /**
         * Resets the login-scoped fields only. pushMessage, language and country codes, gPushKey,
         * the history fields, tracklist, alertCurrentAlertId, alertCurrentName and the other
         * counters keep their values.
         */
        fun clear() {
            currentUser = null
            gVTCount = 0
            gVehicle_id = 0
            current_view = ""
            gCurrency = "INR"
            gOdometer = 0.0
            dashBoardView = null
            gVehicleLocator = null
            gSubscriptions = null
            gsubCountryList = null
            gObjectPaymentRates = null
            gStripeCustId = null
            gStripeCardInfo = null
            gAssignedPrivileges= mutableListOf<KeyValuePair>()
            gVehicleDetails = null
            gOrgList = null
            pname = ""
            pvtToken = ""
            menu_origin = ""
            dashboardloaded = false
            dashloadcount = 0
            vehicleType = ""
            alertCurrentVehicleName = ""
            alertCurrentVehicleId = ""
            alertSelectedDate = Date()
            gCurrentVehicle = null
        }

        fun degreesToRadians(degrees: Double): Double {
            return degrees * Math.PI / 180
        }

        fun radiansToDegrees(radians: Double): Double {
            return radians * 180 / Math.PI
        }

        /**
         * Parses tm with the "hh:mm a" display pattern and reformats it as 24-hour "HH:mm:ss",
         * prefixed with dtHistory in dd/MM/yyyy. "02:30 PM" becomes "<date> 14:30:00". Parsing
         * uses the default locale, so the AM/PM marker must match that locale's text. On any
         * exception the error is printed and the result is an empty string.
         */
        fun getDBDateTime(dtHistory:Date?,tm:String):String
        {
            var tdt = ""
            try
            {
                val d1: Date = timeDispalyFomat.parse(tm)
                val todDis:String = timeFormathhmmss.format(d1)
                tdt = dateFomat_Slash.format(dtHistory) + " " + todDis
            } catch (e:Exception) {
                println(e)
            }

            return tdt;
        }

        /**
         * Only the exact value "ar" switches to right-to-left; any other value, including null,
         * gives left-to-right. The direction is set on the window's decor view, so child views
         * that inherit their direction follow it.
         */
        fun setLayOutDirection(activityReference: Activity){

            if(lang == "ar" ){
                activityReference.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            else{
                activityReference.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }

        }
    }
}
