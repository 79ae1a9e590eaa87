package com.map.avlview.screens

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.OnMapReadyCallback
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.VehicleLite
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.util.Locale
import kotlin.random.Random

// Handles the vehicle status, ignition, parking fence and auto-collapse timer display and actions.
class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {
    private val handler = Handler()
    lateinit var txt_ign_status : TextView
    lateinit var title_txt_lastSeen: TextView
    lateinit var lbl_trip_started_tme: TextView
    lateinit var title_txt_veh_status_time: TextView
    lateinit var txt_trip_strtd_tme: TextView
    lateinit var title_txt_veh_status: TextView
    lateinit var txt_ign_time: TextView
    lateinit var txt_ign_locname: TextView
    lateinit var img_ign_loc: ImageView
    private var setParkFence: Boolean = false
    lateinit var txt_plate_no: TextView
    lateinit var txt_parkfence: TextView
    fun showVehicleStatus() {
        try {
            // Moving is the default, so a status other than S, R, D or I, or missing details,
            // shows the moving text.
            var status_message = resources.getString(R.string.lang_vehstatus_moving)
            if (SharedUtilityFunctions.gVehicleDetails?.status.equals("S")) {
                status_message = resources.getString(R.string.lang_text_stopped) + " "
            } else if (SharedUtilityFunctions.gVehicleDetails?.status.equals("R")) {
                status_message = resources.getString(R.string.lang_delay_updatefor) + " "
            } else if (SharedUtilityFunctions.gVehicleDetails?.status.equals("D")) {
                status_message = resources.getString(R.string.lang_delay_updatefor) + " "
            } else if (SharedUtilityFunctions.gVehicleDetails?.status.equals("I")) {
                status_message = "" + resources.getString(R.string.lang_text_idlingfor)
            }
            // Without a duration, " -" is appended so the label is not left ending in a bare
            // space.
            if (SharedUtilityFunctions.gVehicleDetails?.movDur != null) {
                if (SharedUtilityFunctions.gVehicleDetails?.status.equals("M")) {
                    title_txt_veh_status.setText(status_message)
                } else {
                    title_txt_veh_status.setText(status_message)
                }
            } else {
                title_txt_veh_status.setText("$status_message -")
            }
            title_txt_veh_status_time.text = SharedUtilityFunctions.gVehicleDetails?.movDur
            // Only a stopped vehicle's duration reads as elapsed time, so only it gets " ago".
            if (SharedUtilityFunctions.gVehicleDetails?.status.equals("S")) {
                title_txt_veh_status_time.text = title_txt_veh_status_time.text.toString() + " ago"
            }
            title_txt_lastSeen.text = " " + SharedUtilityFunctions.gVehicleDetails?.lastUpdate
            if (!SharedUtilityFunctions.gVehicleDetails?.tripStartTime.isNullOrEmpty()) {
                txt_trip_strtd_tme.text =
                    resources.getString(R.string.lang_plchldr_today) + " " + SharedUtilityFunctions.gVehicleDetails?.tripStartTime
                lbl_trip_started_tme.visibility = View.VISIBLE
            } else {
                lbl_trip_started_tme.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }
    fun showVehicleIgnition() {
        try {
            txt_plate_no.text = " (" + SharedUtilityFunctions.gVehicleDetails?.plateNumber + ")"
            if (SharedUtilityFunctions.gVehicleDetails?.ig != null) {
                // An ig value other than Y or N leaves the previous text and colour unchanged.
                if (SharedUtilityFunctions.gVehicleDetails?.ig.equals("Y")) {
                    txt_ign_status.text =
                        " " + resources.getString(R.string.lang_on).uppercase(Locale.getDefault())
                    txt_ign_status.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                } else if (SharedUtilityFunctions.gVehicleDetails?.ig.equals("N")) {
                    txt_ign_status.text =
                        " " + resources.getString(R.string.lang_off).uppercase(Locale.getDefault())
                    txt_ign_status.setTextColor(Color.RED)
                }
            } else {
                txt_ign_status.text = " " + resources.getString(R.string.lang_not_configured)
                txt_ign_status.setTextColor(Color.GRAY)

            }
            txt_ign_time.text = " " + SharedUtilityFunctions.gVehicleDetails?.igDur
            txt_ign_locname.text = SharedUtilityFunctions.gVehicleDetails?.ignStartLoc
            // The location icon is hidden when there is no start location to point at.
            if (txt_ign_locname.text.isNullOrEmpty()) {
                img_ign_loc.visibility = View.GONE
            } else {
                img_ign_loc.visibility = View.VISIBLE
            }
                // setOnClickListener replaces the earlier listener, so repeated calls keep a
                // single handler.
                txt_parkfence.setOnClickListener() {
                    btnParkfence_Click()
                }
        } catch (e: Exception) {
        }
    }

    fun btnParkfence_Click()
    {
        try {
            // Touching the park fence restarts the collapse countdown, so the panel stays open for
            // another three minutes.
            restartTimer()
            // When the flag is true, "Y" is sent and the label offers removal; otherwise "N" is
            // sent and the label offers creation.
            if(setParkFence ==true) {
                setParkFence("Y")
                txt_parkfence.text = resources.getString(R.string.lang_remove_fence)
            }else {
                setParkFence("N")
                txt_parkfence.text = resources.getString(R.string.lang_text_create_park_fence)
            }
        } catch (e: Exception) {
        }
    }
    fun restartTimer() {
        try {
            // The token is drawn from 100 to 1000 inclusive; the value only has to differ from the
            // previous one.
            SharedUtilityFunctions.timercount = (100..1000).random(Random)
            val Time:Int = SharedUtilityFunctions.timercount
            startTimer(Time)
        } catch (e: Exception) {
        }
    }
    fun startTimer(tmecount:Int) {
        try {
            handler.postDelayed({
                // Only the most recent restart collapses the panel: each restart stores a new
                // token, so an older callback sees a different value and does nothing. For
                // example, restarts drawing 412 then 730 leave the 412 callback idle.
                if (tmecount == SharedUtilityFunctions.timercount) {
                    mLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                }
            }, (3 * 60 * 1000L)) // 3 min interval
        } catch (e: Exception) {
        }
    }
    fun setParkFence(status:String){
        try {
            var message: String = resources.getString(R.string.lang_fetching)
            // The progress message is shown before the request so it is visible while the request
            // runs.
            showProgress(message)
            viewModelVehicleService.setParkFenceEnable(status)
        } catch (e: Exception) {
        }
    }
}
