package com.map.avlview.screens

import android.content.Intent
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil

/**
 * **MapInfoLive** — Live tracking screen for a single vehicle. Shows the vehicle on a Google Map
 * together with info panels (driver, location, ignition, odometer, trips, speed, fuel, alerts,
 * POI zones, usage, temperature and immobilization).
 */
class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {


    private var needZoom = false
    lateinit var title_txt_veh_status: TextView
    lateinit var title_txt_veh_status_time: TextView
    lateinit var txtvehiclename: TextView
    lateinit var txt_drvr_idtype: TextView
    lateinit var txt_drvr_identity: TextView
    lateinit var txt_plate_no: TextView
    lateinit var txt_driverName: TextView
    lateinit var title_txt_lastSeen: TextView
    lateinit var txt_location_frm: TextView
    lateinit var txt_location_to: TextView
    lateinit var txt_ign_status: TextView
    lateinit var txt_ign_time: TextView
    lateinit var txt_ign_locname: TextView
    lateinit var txt_distance: TextView
    lateinit var txt_avg_speed: TextView
    lateinit var txt_duration: TextView
    lateinit var txt_curspeed: TextView
    lateinit var txt_tot_trips: TextView
    lateinit var txt_fuel_dist: TextView
    lateinit var txt_violations: TextView
    lateinit var txt_curltrs: TextView
    lateinit var txt_tank_capacity: TextView
    lateinit var txt_alert_today: TextView
    lateinit var txt_alert_yest: TextView
    lateinit var txt_poi_zones: TextView
    lateinit var txt_fen_poizones: TextView
    lateinit var img_driver: ImageView
    lateinit var txt_imm_curstatus: TextView
    lateinit var txt_time: TextView
    lateinit var ll_ododetails: LinearLayout
    lateinit var ll_trip_fuel_details: LinearLayout
    lateinit var ll_trip: LinearLayout
    lateinit var ll_geofence: LinearLayout
    lateinit var ll_usages: LinearLayout
    lateinit var ll_temperature: LinearLayout
    lateinit var ll_fuel: LinearLayout
    lateinit var ll_alerts: LinearLayout
    lateinit var ll_immobilize: LinearLayout
    lateinit var txt_immobilise: TextView
    lateinit var btn_map_traffic: ImageView
    private val handler = Handler()
    lateinit var dialog: AlertDialog
    private var isfirst: Boolean = false
    lateinit var mMap: GoogleMap
    private var trafficPrefs: String = ""

    /** Clears all panel text fields, resets the driver image and hides the odometer and trip fuel panels. */
    fun resetControls() {
        // Any exception stops the remaining resets without notice, leaving later fields holding
        // old text.
        try {
            txtvehiclename.text = ""
            txt_plate_no.text = ""
            title_txt_lastSeen.text = ""
            txt_driverName.text = ""
            txt_drvr_idtype.text = ""
            txt_drvr_identity.text = ""
            img_driver.setImageResource(R.drawable.ic_person_circle)
            txt_location_to.text = ""
            txt_location_frm.text = ""
            title_txt_veh_status.text = ""
            title_txt_veh_status_time.text = ""
            txt_ign_status.text = ""
            txt_ign_time.text = ""
            txt_ign_locname.text = ""
            txt_tot_trips.text = ""
            txt_distance.text = ""
            txt_duration.text = ""
            txt_fuel_dist.text = ""
            txt_curspeed.text = ""
            txt_avg_speed.text = ""
            txt_violations.text = ""
            txt_curltrs.text = ""
            txt_tank_capacity.text = ""
            txt_alert_today.text = ""
            txt_alert_yest.text = ""
            txt_poi_zones.text = ""
            txt_fen_poizones.text = ""
            // These two panels stay hidden until code elsewhere makes them visible again.
            ll_ododetails.visibility = View.GONE
            ll_trip_fuel_details.visibility = View.GONE
            txt_imm_curstatus.text = ""
            txt_time.text = ""
            txt_immobilise.text = ""
        } catch (e: Exception) {


        }
    }

    /** Reads the traffic setting and loads initial data for the selected vehicle. */
    fun initValues() {
        try {
            val sharedPreferences = getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
            // The default is the empty string, and toString turns a null result into text, so
            // trafficPrefs is never null.
            trafficPrefs = sharedPreferences.getString("trafficEnabled", "").toString()
            // Picks a value from 100 to 1000 inclusive, stores it in shared state and passes the
            // same value to refreshData below.
            SharedUtilityFunctions.infoloadcount = (100..1000).random()

            txtvehiclename.text = SharedUtilityFunctions.gCurrentVehicle?.vehicleName
            showProgress(resources.getString(R.string.lang_fetching))
            // Reset on every call, so each load starts with isfirst false.
            isfirst = false
            PanelExpand()

            refreshData(SharedUtilityFunctions.infoloadcount)
            // Runs straight after refreshData, but the dialog only closes 2000 ms later, and the
            // camera bounds change at that moment.
            dismissProgress()

        } catch (e: Exception) {

        }
    }

    /** Displays a progress dialog with the given message. */
    fun showProgress(msg: String) {
        // Replaces the dialog field on every call. dismissProgress reads this field, so
        // showProgress must run first or the lateinit read throws.
        dialog = GeneralUtil.Factory.setProgressDialog(this, msg)
        dialog.show()
    }

    /** Dismisses the progress dialog after a short delay. */
    private fun dismissProgress() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The camera moves before the dialog closes; both run on the looper of the thread
                // that created the handler.
                changeCameraBounds()
                dialog.dismiss()
            }
        }, 2000)
    }


    /** Handles the toolbar back navigation: returns to the vehicle list. */
    private fun toolbar_NavigationClick() {
        // Overwrites the activity's own intent property rather than a local variable.
        intent = Intent(this, VehicleList::class.java)
        intent.putExtra("EXTRA_ORIGIN", "MAPLIVE")
        // finish runs before startActivity, so this screen is not kept on the back stack under the
        // list.
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }


    /** Creates the options menu — shows History view option, hides Live view option. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {

            menuInflater.inflate(R.menu.menu_mapview, menu)

            val item: MenuItem = menu.findItem(R.id.menu_mapview_hist)
            item.isVisible = true
            val item1: MenuItem = menu.findItem(R.id.menu_mapview_live)
            item1.isVisible = false
        } catch (e: Exception) {

        }
        // Returns true even when inflation or lookup failed inside the try, so the menu is still
        // shown.
        return true
    }


    /** Loads all vehicle info panels and sets their visibility from privileges and vehicle features. */
    fun loadVehicleInfoWithPrivileges() {
        try {
            loadDriverDetails()
            showVehicleStartLocation()
            showVehicleStatus()
            showVehicleIgnition()
            showOdometerDetails()
            showTripDetails()
            showSpeedDetails()
            showFuelDetails()
            showAlertDetails()
            showPOIDetails()
            setImmobalization()

            // Usage data is loaded only when the privilege is granted, not just hidden afterwards.
            if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sInfoUsage, this, false)) { loadVehicleUsge() ; ll_usages.visibility = View.VISIBLE } else { ll_usages.visibility = View.GONE }

            // The temperature panel needs both the vehicle flag "Y" and a pname of "Pro" or
            // "Pro-B". Null vehicle details hide it.
            if (SharedUtilityFunctions.gVehicleDetails?.temp == "Y") {
                if (SharedUtilityFunctions.pname == "Pro" || SharedUtilityFunctions.pname == "Pro-B") {

                    ll_temperature.visibility = View.VISIBLE
                    fillTemperatureList()
                } else {
                    ll_temperature.visibility = View.GONE
                }
            } else {
                ll_temperature.visibility = View.GONE
            }


            // Null vehicle details compare unequal to "Y", so the fuel panel is hidden.
            if (SharedUtilityFunctions.gVehicleDetails?.fuelSensorEnabled == "Y") {
                ll_fuel.visibility = View.VISIBLE
            } else {
                ll_fuel.visibility = View.GONE
            }

            // Each of these panels is shown only when its privilege check passes.
            if (!SharedUtilityFunctions.hasPrivilege(MenuTypes.mAlerts, this, false)) { ll_alerts.visibility = View.GONE } else { ll_alerts.visibility = View.VISIBLE }

            if (!SharedUtilityFunctions.hasPrivilege(MenuTypes.sMapGeoFence, this, false)) { ll_geofence.visibility = View.GONE } else { ll_geofence.visibility = View.VISIBLE }

            if (!SharedUtilityFunctions.hasPrivilege(MenuTypes.sInfoImmobize, this, false)) { ll_immobilize.visibility = View.GONE } else { ll_immobilize.visibility = View.VISIBLE }

            if (!SharedUtilityFunctions.hasPrivilege(MenuTypes.sInfoTripeDetails, this, false)) { ll_trip.visibility = View.GONE } else { ll_trip.visibility = View.VISIBLE }

        } catch (e: Exception) {

        }
    }


    /** Requests the Google Map from the map fragment asynchronously. */
    fun initMapFragment() {
        try {
            // A missing or differently typed fragment makes this cast throw. The catch swallows
            // it, and onMapReady then never runs.
            val mapFragment = supportFragmentManager.findFragmentById(R.id.map_track) as SupportMapFragment
            mapFragment.getMapAsync(this)
        } catch (e: Exception) {

        }
    }

    /** Initializes the Google Map, settings, and traffic layer. */
    override fun onMapReady(googleMap: GoogleMap) {
        try {

            // mMap is lateinit, so any use of it before this assignment throws.
            mMap = googleMap
            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            mMap.uiSettings.isZoomControlsEnabled = false

            // Traffic is on only for exactly "Y"; the empty default and any other value turn it
            // off.
            if (trafficPrefs == "Y") {
                mMap.isTrafficEnabled = true
                btn_map_traffic.setImageResource(R.drawable.ic_traffic_icon_active)
            } else {
                mMap.isTrafficEnabled = false
                btn_map_traffic.setImageResource(R.drawable.ic_traffic_icon)
            }


            mMap.setOnMapLongClickListener(object : GoogleMap.OnMapLongClickListener {
                override fun onMapLongClick(lng: LatLng) {
                    mapLong_Click()
                }
            })


            // Set before getMapLiveLocation so that call sees it as true.
            needZoom = true
            getMapLiveLocation()


        } catch (e: Exception) {

        }
    }


}
