package com.map.avlview.screens

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.map.avlview.R
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.SharedUtilityFunctions.Companion.alertCurrentVehicleId
import com.map.avlview.data.SharedUtilityFunctions.Companion.alertCurrentVehicleName
import com.map.avlview.data.SharedUtilityFunctions.Companion.gVehicleDetails
import com.map.avlview.data.SharedUtilityFunctions.Companion.gVehicleLocator
import com.map.avlview.data.SharedUtilityFunctions.Companion.hasPrivilege
import com.map.avlview.data.SharedUtilityFunctions.Companion.infoloadcount
import com.map.avlview.utils.GeneralUtil
import com.sothree.slidinguppanel.SlidingUpPanelLayout

// Live map info screen: button handlers, permission and picture-in-picture handling,
// lifecycle overrides and the vehicle data reset.
class MapInfoLive : AppCompatActivity(),OnMapReadyCallback {
    lateinit var txtvehiclename: TextView
    lateinit var title_txt_veh_status: TextView
    lateinit var title_txt_veh_status_time: TextView
    lateinit var title_txt_lastSeen: TextView
    lateinit var txt_driverName: TextView
    lateinit var txt_drvr_idtype: TextView
    lateinit var txt_drvr_identity: TextView
    lateinit var txt_location_frm: TextView
    lateinit var txt_location_to: TextView
    lateinit var txt_trip_strtd_tme: TextView
    lateinit var txt_ign_status: TextView
    lateinit var txt_ign_time: TextView
    lateinit var txt_ign_locname: TextView
    lateinit var txt_parkfence: TextView
    lateinit var txt_ododec: TextView
    lateinit var txt_odo0: TextView
    lateinit var txt_odo1: TextView
    lateinit var txt_odo2: TextView
    lateinit var txt_odo3: TextView
    lateinit var txt_odo4: TextView
    lateinit var txt_odo5: TextView
    lateinit var txt_odo6: TextView
    lateinit var txt_odo7: TextView
    lateinit var txt_odo_last_updtd: TextView
    lateinit var txt_tot_trips: TextView
    lateinit var txt_distance: TextView
    lateinit var txt_duration: TextView
    lateinit var txt_curspeed: TextView
    lateinit var txt_avg_speed: TextView
    lateinit var txt_violations: TextView
    lateinit var txt_curltrs: TextView
    lateinit var txt_tank_capacity: TextView
    lateinit var txt_imm_curstatus: TextView
    lateinit var txt_time: TextView
    lateinit var txt_immobilise: TextView
    lateinit var txt_alert_today: TextView
    lateinit var txt_alert_yest: TextView
    lateinit var txt_poi_zones: TextView
    lateinit var txt_fen_poizones: TextView
    lateinit var txt_fuel_dist: TextView
    lateinit var img_driver: ImageView


    private val handler = Handler(Looper.getMainLooper()) // delays the panel state change after leaving picture-in-picture
    private var myVehicle: Marker? = null

    private var ispip: Boolean = false

    lateinit var dialog: AlertDialog
    lateinit var mLayout: SlidingUpPanelLayout

    private var pictureInPictureParamsBuilder: PictureInPictureParams.Builder? = null
    private var isInPipMode: Boolean = false

    lateinit var resultLauncher: ActivityResultLauncher<Intent>

    lateinit var toolbar: Toolbar


    private var loadCountRefresh=0



    fun btnViewAlert_Click() {
        try {
            restartTimer()
            // With no vehicle details nothing opens; the user is sent to the no-internet page only
            // when the network is down.
            if(gVehicleDetails==null)
            {
                if (!GeneralUtil.isNetworkAvailable(this)) {
                    intent = Intent(this, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
                return
            }
            // Stored before the privilege check, so they are set even when the alerts screen is
            // then refused. A null field becomes the text "null".
            alertCurrentVehicleId = gVehicleDetails?.vehicle_id.toString()
            alertCurrentVehicleName = gVehicleDetails?.vehicleName.toString()
            if (hasPrivilege(MenuTypes.mAlerts, this,true)) {
                // Cleared before launching because starting another activity also triggers
                // onUserLeaveHint, and the screen must not shrink into picture-in-picture on its
                // way to the child screen.
                ispip = false
                intent = Intent(this, Alerts::class.java)
                intent.putExtra("EXTRA_ORIGIN", "INFOVIEW")
                resultLauncher.launch(intent)
            }
        } catch (e: Exception) {
        }
    }
    fun btnGeofence_Click() {
        try {
            restartTimer()
                if(hasPrivilege(MenuTypes.sMapGeoFence,this ,true)) {
                    ispip = false
                    intent = Intent(this, FenceList::class.java)
                    intent.putExtra("EXTRA_ORIGIN", "INFOVIEW")
                    intent.putExtra("EXTRA_GP", "INFOVIEW")
                resultLauncher.launch(intent)
            }
        } catch (e: Exception) {
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array counts as a refusal as well; either way, leaving the screen
        // afterwards shrinks it into picture-in-picture.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ispip = true
        }

    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {
                R.id.menu_mapview_hist -> {
                    // History replaces this screen through finish and startActivity instead of
                    // resultLauncher. Returning true marks the item handled; other items fall
                    // through to the superclass.
                    if (hasPrivilege(MenuTypes.sMapHistory)) {
                        intent = Intent(this, TripHistoryOptions::class.java)
                        intent.putExtra("EXTRA_ORIGIN", "MAPLIVE")
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                        return true
                    }
                }
            }
        } catch (e: Exception) {
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onBackPressed() {
        super.onBackPressed()
        // Cleared before moving to the vehicle list, so the shared locator from this screen does
        // not carry over.
        gVehicleLocator=null
        intent = Intent(this, VehicleList::class.java)
        intent.putExtra("EXTRA_ORIGIN", "INFOVIEW")
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }




    fun refreshData(loadCount:Int) {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                return
            }
            // Only a call whose count matches infoloadcount fetches; any other count is ignored,
            // so outdated refresh requests do nothing.
            if (loadCount == infoloadcount) {
                loadCountRefresh= loadCount
                viewModelVehicleService.getVehicleInfoLiteNew()
            }
        } catch (e: Exception) {
        }
    }

    fun getMapLiveLocation() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
               }
            viewModelVehicleService.getVehicleLoc()
        } catch (e: Exception) {

        }
    }



    fun clearValues() {
        // Any uninitialized view throws here and the catch skips every field after it.
        try {
            txtvehiclename.text = ""
            title_txt_veh_status.text = ""
            title_txt_veh_status_time.text = ""
            title_txt_lastSeen.text = ""
            txt_driverName.text = ""
            txt_drvr_idtype.text = ""
            txt_drvr_identity.text = ""
            txt_location_to.text = ""
            txt_location_frm.text = ""
            txt_trip_strtd_tme.text = ""
            txt_ign_status.text = ""
            txt_ign_time.text = ""
            txt_ign_locname.text = ""
            txt_parkfence.text = ""
            // The odometer digits reset to "0" instead of empty so the digit row still shows a
            // zero reading.
            txt_ododec.text = "0"
            txt_odo0.text = "0"
            txt_odo1.text = "0"
            txt_odo2.text = "0"
            txt_odo3.text = "0"
            txt_odo4.text = "0"
            txt_odo5.text = "0"
            txt_odo6.text = "0"
            txt_odo7.text = "0"
            txt_odo_last_updtd.text = ""
            txt_tot_trips.text = ""
            txt_distance.text = ""
            txt_duration.text = ""
            txt_curspeed.text = ""
            txt_avg_speed.text = ""
            txt_violations.text = ""
            txt_curltrs.text = ""
            txt_tank_capacity.text = ""
            txt_imm_curstatus.text = ""
            txt_time.text = ""
            txt_immobilise.text = ""
            txt_alert_today.text = ""
            txt_alert_yest.text = ""
            txt_poi_zones.text = ""
            txt_fen_poizones.text = ""
            txt_fuel_dist.text = ""
            img_driver.setImageResource(R.drawable.ic_person_circle)

        } catch (ex: Exception) {
        }
    }
    fun btnUsages_Click() {
        try {
            restartTimer()
            // When the details are missing and the network is up, the tap does nothing.
            if(gVehicleDetails==null) {
                if (!GeneralUtil.isNetworkAvailable(this)) {
                    intent = Intent(this, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
            }
            else
            if (hasPrivilege(MenuTypes.sInfoUsage,this,true)) {
                ispip = false
                intent = Intent(this, Usages::class.java)
                intent.putExtra("EXTRA_ORIGIN", "INFOVIEW")
                resultLauncher.launch(intent)
            }
        } catch (e: Exception) {
        }
    }
    private fun pictureInPictureMode() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                val aspectRatio = Rational(5, 7)
                // setAspectRatio changes the builder itself; the built object here is thrown away
                // and the next line builds again. A 5:7 ratio gives a portrait window. When the
                // builder is null, nothing is entered.
                pictureInPictureParamsBuilder?.setAspectRatio(aspectRatio)?.build()
                pictureInPictureParamsBuilder?.build()?.let { enterPictureInPictureMode(it) }
            }
        } catch (e: Exception) {
        }
    }
    override fun onUserLeaveHint() { // called when the user is leaving the activity
        super.onUserLeaveHint()
        try {
            // On API 24 and 25, ispip still reaches pictureInPictureMode, but that only acts from
            // API 26, so nothing happens there. Below 24 the activity is closed instead.
            if (Build.VERSION.SDK_INT >= 24) // >= android 7.0 nougat
            {
                if (ispip) {
                    pictureInPictureMode()
                }
            } else {
                finish()
            }
        } catch (e: Exception) {
        }
    }
    public override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        try {
            isInPipMode = isInPictureInPictureMode
            SharedUtilityFunctions.inPipMode = isInPipMode
            // dialog is lateinit; if it was never assigned, dismiss throws and the catch swallows
            // it, so the panel and toolbar changes come first.
            if (isInPictureInPictureMode) {
                mLayout.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
                toolbar.visibility = View.GONE
                dialog.dismiss()
            } else {
                toolbar.visibility = View.VISIBLE
                // Waits 500 ms after leaving picture-in-picture before expanding the panel and
                // dismissing the dialog again.
                handler.postDelayed({
                    mLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                    dialog.dismiss()
                }, 500)
            }
        } catch (e: Exception) {
        }
    }
    override fun onStop() {
        super.onStop()
        // A stop while in picture-in-picture ends the activity rather than leaving it in the
        // background.
        if (isInPipMode) {
            finish()
        }
    }




    fun btnSaveAsPOI_Click() {
        try{
            // Needs the vehicle marker for its position; latitude and longitude are passed as
            // strings.
            if(myVehicle!=null) {
                if (hasPrivilege(MenuTypes.sMapGeoFence)) {
                    ispip = false
                    intent = Intent(this, AddPlace::class.java)
                    intent.putExtra("EXTRA_ORIGIN", "INFOVIEW")
                    intent.putExtra("EXTRA_LAT", myVehicle?.position?.latitude.toString())
                    intent.putExtra("EXTRA_LON", myVehicle?.position?.longitude.toString())
                    resultLauncher.launch(intent)
                }
            }
        }catch (e:Exception)
        {
        }
    }
}
