package com.map.avlview.screens

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions

// Odometer, trip, speed and fuel detail panels: fills their views from the shared vehicle data
// and wires their clicks.
class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {

    lateinit var edtOdo: EditText
    lateinit var fabDone_odo: FloatingActionButton
    lateinit var img_close_fueldist: ImageView
    lateinit var img_close_odo_det: ImageView
    lateinit var lbl_odo_manually_updtd: TextView
    lateinit var ll_fuel: LinearLayout
    lateinit var ll_odo5: LinearLayout
    lateinit var ll_odo6: LinearLayout
    lateinit var ll_odo7: LinearLayout
    lateinit var ll_odometer: LinearLayout
    lateinit var ll_trip: LinearLayout
    lateinit var txt_avg_speed: TextView
    lateinit var txt_curltrs: TextView
    lateinit var txt_curspeed: TextView
    lateinit var txt_distance: TextView
    lateinit var txt_duration: TextView
    lateinit var txt_fuel_viewDet: TextView
    lateinit var txt_odo0: TextView
    lateinit var txt_odo1: TextView
    lateinit var txt_odo2: TextView
    lateinit var txt_odo3: TextView
    lateinit var txt_odo4: TextView
    lateinit var txt_odo5: TextView
    lateinit var txt_odo6: TextView
    lateinit var txt_odo7: TextView
    lateinit var txt_odo_last_updtd: TextView
    lateinit var txt_odo_updateNow: TextView
    lateinit var txt_ododec: TextView
    lateinit var txt_tank_capacity: TextView
    lateinit var txt_tot_trips: TextView
    lateinit var txt_trip_viewDetails: TextView
    lateinit var txt_violations: TextView

    fun showOdometerDetails() {
        // Any exception ends the fill silently, and the views not yet reached keep their previous
        // values.
        try {
            // Falls back to the stored gOdometer when there is no vehicle or no reading. The
            // result is written back so it survives as the last known value.
            var gOdo: Double = SharedUtilityFunctions.gVehicleDetails?.odometer_reading
                ?: SharedUtilityFunctions.gOdometer
            SharedUtilityFunctions.gOdometer = gOdo

            var list: Array<String>;
            // The reading's text is split at the decimal point. Only a two-part result fills the
            // decimal box, so a reading without one leaves txt_ododec unchanged.
            list = SharedUtilityFunctions.gVehicleDetails?.odometer_reading.toString().split('.').toTypedArray()
            if (list.size == 2) {
                txt_ododec.text = list[1]
            }
            if (list[0] != null) {
                val len: Int = list[0].length
                // Digits are shown from the least significant one upwards
                val p: String = list[0].padStart(8, '0')
                val r = p.toCharArray()
                r.reverse()
                if (r != null) {
                    txt_odo0.text = r[0].toString()
                    txt_odo1.text = r[1].toString()
                    txt_odo2.text = r[2].toString()
                    txt_odo3.text = r[3].toString()
                    txt_odo4.text = r[4].toString()
                    // The upper three boxes start hidden and are shown below only when the integer
                    // part has six, seven, or eight or more digits. The lowest five are always
                    // shown.
                    ll_odo5.visibility = View.GONE
                    ll_odo6.visibility = View.GONE
                    ll_odo7.visibility = View.GONE
                }
                // len is the unpadded length, so 1234567 (seven digits) shows boxes 5 and 6 but
                // keeps 7 hidden. Only the lowest eight digits are ever displayed.
                if (len >= 8) {
                    txt_odo5.text = r[5].toString()
                    txt_odo6.text = r[6].toString()
                    txt_odo7.text = r[7].toString()
                    ll_odo5.visibility = View.VISIBLE
                    ll_odo6.visibility = View.VISIBLE
                    ll_odo7.visibility = View.VISIBLE
                } else if (len >= 7) {
                    txt_odo5.text = r[5].toString()
                    txt_odo6.text = r[6].toString()
                    ll_odo5.visibility = View.VISIBLE
                    ll_odo6.visibility = View.VISIBLE
                    ll_odo7.visibility = View.GONE
                } else if (len >= 6) {
                    txt_odo5.text = r[5].toString()
                    ll_odo5.visibility = View.VISIBLE
                    ll_odo6.visibility = View.GONE
                    ll_odo7.visibility = View.GONE
                }
            }

            // Null or empty clears both labels. The literal "due" shows the due notice in red. Any
            // other value is shown in the normal colour as the date of the last manual update.
            if (SharedUtilityFunctions.gVehicleDetails?.odoUpdated.isNullOrEmpty()) {
                lbl_odo_manually_updtd.text = ""
                txt_odo_last_updtd.text = " "
            } else if (SharedUtilityFunctions.gVehicleDetails?.odoUpdated == "due") {
                lbl_odo_manually_updtd.text = resources.getString(R.string.lang_manual_update_due)
                lbl_odo_manually_updtd.setTextColor(ContextCompat.getColor(this, R.color.colorParkfenceRed))
            } else {
                lbl_odo_manually_updtd.text = resources.getString(R.string.lang_manually_updated)
                lbl_odo_manually_updtd.setTextColor(ContextCompat.getColor(this, R.color.colorVehinfoText))
                txt_odo_last_updtd.text = " " + SharedUtilityFunctions.gVehicleDetails?.odoUpdated
            }

            // Odometer click handlers
            txt_odo_updateNow.setOnClickListener {
                btnOdoUpdateNow_Click()
            }
            ll_odometer.setOnClickListener {
                btnOdoUpdateNow_Click()
            }
            img_close_odo_det.setOnClickListener {
                btnOdoClose_Click()
            }
            fabDone_odo.setOnClickListener {
                fabDoneOdo_Click()
            }
            edtOdo.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(editable: Editable?) {
                    edtOdo_TextChanged()
                }
            })

        } catch (ex: Exception) {
        }
    }

    fun showTripDetails() {
        try {
            txt_tot_trips.text = " " + SharedUtilityFunctions.gVehicleDetails?.trips
            txt_distance.text =
                " " + SharedUtilityFunctions.gVehicleDetails?.distance_covered + " " + resources.getString(R.string.lang_text_km)
            txt_duration.text = " " + SharedUtilityFunctions.gVehicleDetails?.tripDur
            // Trip details click handlers
            txt_trip_viewDetails.setOnClickListener {
                btnTripFuel_Click("trip")
            }
            ll_trip.setOnClickListener {
                btnTripFuel_Click("trip")

            }
            // The same close icon serves both the trip and fuel panels, and both set the same
            // handler, so it does not matter which runs last.
            img_close_fueldist.setOnClickListener {
                btnCloseTripFuel_Click()
            }
        } catch (ex: Exception) {
        }
    }

    fun showSpeedDetails() {
        try {
            val gVehicleDetails = SharedUtilityFunctions.gVehicleDetails
            if (gVehicleDetails != null) {
                txt_curspeed.text =
                    " " + gVehicleDetails.speed + " " + resources.getString(R.string.lang_kmperhr)

                // French text gets no leading space before the average speed, while other
                // languages get one.
                if (SharedUtilityFunctions.lang == "fr")
                    txt_avg_speed.text =
                        gVehicleDetails.avgSpeed.toString() + " " + resources.getString(R.string.lang_kmperhr)
                else
                    txt_avg_speed.text =
                        " " + gVehicleDetails.avgSpeed + " " + resources.getString(R.string.lang_kmperhr)

                // Exactly one violation uses the singular unit string. Zero and larger counts use
                // the plural one.
                if (SharedUtilityFunctions.gVehicleDetails?.violation == 1) {
                    txt_violations.text =
                        " " + gVehicleDetails.violation + " " + resources.getString(R.string.lang_Time)
                } else {
                    txt_violations.text =
                        " " + gVehicleDetails.violation + " " + resources.getString(R.string.lang_times)
                }
            }
        } catch (ex: Exception) {
        }
    }

    fun showFuelDetails() {
        try {
            val gVehicleDetails = SharedUtilityFunctions.gVehicleDetails
            // Without vehicle details the text fields keep their old values, but the click
            // handlers below are still wired.
            if (gVehicleDetails != null) {
                txt_curltrs.text =
                    " " + gVehicleDetails.fuel_reading + " " + resources.getString(R.string.lang_ltr)
                txt_tank_capacity.text =
                    " " + gVehicleDetails.tankCap + " " + resources.getString(R.string.lang_ltr)
            }
            // Fuel details click handlers
            txt_fuel_viewDet.setOnClickListener {
                btnTripFuel_Click("fuel")
            }
            ll_fuel.setOnClickListener {
                btnTripFuel_Click("fuel")
            }
            img_close_fueldist.setOnClickListener {
                btnCloseTripFuel_Click()
            }
        } catch (ex: Exception) {
        }
    }


}
