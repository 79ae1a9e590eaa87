package com.map.avlview.screens

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.map.avlview.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * Screen showing live details of one vehicle over a map in a sliding panel. All view fields are
 * lateinit and are assigned only in initControls, so initControls must run before any of them is
 * read.
 */
class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {

    lateinit var toolbar: Toolbar
    lateinit var map_track: ViewGroup
    /**
     * Null when no vehicle marker is on the map. The directions button checks for this before use.
     */
    var myVehicle: Marker? = null
    lateinit var pbSpinner: ProgressBar
    lateinit var rl_mapview: RelativeLayout
    lateinit var txt_parkfence: TextView
    lateinit var txtvehiclename: TextView
    lateinit var txt_plate_no: TextView
    lateinit var title_txt_lastSeen: TextView
    lateinit var ll_lastseen: LinearLayout
    lateinit var ll_phone: LinearLayout
    lateinit var txt_driverName: TextView
    lateinit var txt_drvr_idtype: TextView
    lateinit var txt_drvr_identity: TextView
    lateinit var img_driver: ImageView

    lateinit var ll_loc_det: LinearLayout
    lateinit var txt_save_as_poi: TextView
    lateinit var txt_location_to: TextView
    lateinit var txt_location_frm: TextView
    lateinit var title_txt_veh_status: TextView
    lateinit var title_txt_veh_status_time: TextView
    lateinit var txt_trip_strtd_tme: TextView
    lateinit var lbl_trip_started_tme: TextView

    lateinit var txt_ign_status: TextView
    lateinit var txt_ign_time: TextView
    lateinit var txt_ign_locname: TextView
    lateinit var img_ign_loc: ImageView
    lateinit var txt_ododec: TextView
    lateinit var txt_odo0: TextView
    lateinit var txt_odo1: TextView
    lateinit var txt_odo2: TextView
    lateinit var txt_odo3: TextView
    lateinit var txt_odo4: TextView
    lateinit var txt_odo5: TextView
    lateinit var txt_odo6: TextView
    lateinit var txt_odo7: TextView
    lateinit var ll_odo5: LinearLayout
    lateinit var ll_odo6: LinearLayout
    lateinit var ll_odo7: LinearLayout
    lateinit var lbl_odo_manually_updtd: TextView
    lateinit var txt_odo_last_updtd: TextView
    lateinit var ll_ododetails: LinearLayout
    lateinit var txt_odo_updateNow: TextView
    lateinit var ll_odometer: LinearLayout
    lateinit var img_close_odo_det: ImageView
    lateinit var fabDone_odo: FloatingActionButton
    lateinit var edtOdo: EditText
    lateinit var txt_tot_trips: TextView
    lateinit var txt_distance: TextView
    lateinit var txt_duration: TextView
    lateinit var txt_trip_viewDetails: TextView
    lateinit var ll_trip: LinearLayout
    lateinit var ll_trip_fuel_details: LinearLayout
    lateinit var txt_fuel_dist: TextView
    lateinit var bchartTripFuel: BarChart
    lateinit var img_close_fueldist: ImageView
    lateinit var txt_curspeed: TextView
    lateinit var txt_avg_speed: TextView
    lateinit var txt_violations: TextView

    lateinit var txt_curltrs: TextView
    lateinit var txt_tank_capacity: TextView
    lateinit var txt_fuel_viewDet: TextView
    lateinit var ll_fuel: LinearLayout

    lateinit var txt_alert_today: TextView
    lateinit var txt_alert_yest: TextView
    lateinit var ll_alerts: LinearLayout

    lateinit var txt_poi_zones: TextView
    lateinit var txt_fen_poizones: TextView
    lateinit var txt_geofence_viewDet: TextView
    lateinit var ll_geofence: LinearLayout

    lateinit var ll_temperature: LinearLayout
    lateinit var lvTemp: ListView

    lateinit var ll_usages: LinearLayout
    lateinit var pchartUsages: PieChart
    lateinit var ll_immobilize: LinearLayout
    lateinit var txt_immobilise: TextView
    lateinit var txt_imm_curstatus: TextView
    lateinit var txt_time: TextView
    lateinit var btn_map_info1: ImageView
    lateinit var btn_map_info2: ImageView
    lateinit var btn_map_traffic: ImageView

    lateinit var hsv_vehdet: HorizontalScrollView
    private var actionBar: ActionBar? = null
    lateinit var img_mappointer_to: ImageView
    lateinit var mLayout: SlidingUpPanelLayout
    lateinit var ll_slider: LinearLayout

    lateinit var app_bar_map: AppBarLayout
    lateinit var ll_infolive: LinearLayout
    lateinit var ll_toolbar: LinearLayout
    lateinit var dragView: LinearLayout

    // Looks up the views, sets up the toolbar and wires the click listeners of the info screen.
    fun initControls() {
        // Every lookup and listener sits in one try, so an exception at any step skips all later
        // steps. Fields after that point stay unassigned and reading them throws
        // UninitializedPropertyAccessException.
        try {
            toolbar = findViewById(R.id.toolbarMapView)
            toolbar.setTitleTextColor(Color.BLACK);
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            // setSupportActionBar must come before supportActionBar is read, or the read returns
            // whatever bar was set before.
            setSupportActionBar(toolbar)
            val actionBar = supportActionBar
            actionBar?.setDisplayShowTitleEnabled(false)
            // The title is cleared after setSupportActionBar so the activity title that call
            // applies to the toolbar does not stay visible.
            toolbar.setTitle("")
            toolbar.subtitle = ""
            // The navigation click is set last because setSupportActionBar can replace the
            // toolbar's navigation listener.
            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }

            app_bar_map = findViewById(R.id.app_bar_map)
            rl_mapview = findViewById(R.id.rl_mapview)
            mLayout = findViewById(R.id.sliding_layout)
            pbSpinner = findViewById(R.id.pbSpinner)
            map_track = findViewById(R.id.map_track)
            img_mappointer_to = findViewById(R.id.img_mappointer_to)
            txt_parkfence = findViewById(R.id.txt_parkfence)
            txtvehiclename = findViewById(R.id.txtvehiclename)
            txt_plate_no = findViewById(R.id.txt_plate_no)

            title_txt_lastSeen = findViewById(R.id.title_txt_lastSeen)
            ll_lastseen = findViewById(R.id.ll_lastseen)
            txt_driverName = findViewById(R.id.txt_driverName)
            txt_drvr_idtype = findViewById(R.id.txt_drvr_idtype)
            txt_drvr_identity = findViewById(R.id.txt_drvr_identity)
            img_driver = findViewById(R.id.img_driver)
            ll_phone = findViewById(R.id.ll_phone)

            ll_loc_det = findViewById(R.id.ll_loc_det)
            txt_save_as_poi = findViewById(R.id.txt_save_as_poi)
            txt_location_to = findViewById(R.id.txt_location_to)
            txt_location_frm = findViewById(R.id.txt_location_frm)
            title_txt_veh_status = findViewById(R.id.title_txt_veh_status)
            title_txt_veh_status_time = findViewById(R.id.title_txt_veh_status_time)
            txt_trip_strtd_tme = findViewById(R.id.txt_trip_strtd_tme)
            lbl_trip_started_tme = findViewById(R.id.lbl_trip_started_tme)

            txt_ign_status = findViewById(R.id.txt_ign_status)
            txt_ign_time = findViewById(R.id.txt_ign_time)
            txt_ign_locname = findViewById(R.id.txt_ign_locname)
            img_ign_loc = findViewById(R.id.img_ign_loc)
            txt_ododec = findViewById(R.id.txt_ododec)
            txt_odo0 = findViewById(R.id.txt_odo0)
            txt_odo1 = findViewById(R.id.txt_odo1)
            txt_odo2 = findViewById(R.id.txt_odo2)
            txt_odo3 = findViewById(R.id.txt_odo3)
            txt_odo4 = findViewById(R.id.txt_odo4)
            txt_odo5 = findViewById(R.id.txt_odo5)
            txt_odo6 = findViewById(R.id.txt_odo6)
            txt_odo7 = findViewById(R.id.txt_odo7)
            ll_odo5 = findViewById(R.id.ll_odo5)
            ll_odo6 = findViewById(R.id.ll_odo6)
            ll_odo7 = findViewById(R.id.ll_odo7)
            lbl_odo_manually_updtd = findViewById(R.id.lbl_odo_manually_updtd)
            txt_odo_last_updtd = findViewById(R.id.txt_odo_last_updtd)
            ll_ododetails = findViewById(R.id.ll_ododetails)
            txt_odo_updateNow = findViewById(R.id.txt_odo_updateNow)
            ll_odometer = findViewById(R.id.ll_odometer)
            img_close_odo_det = findViewById(R.id.img_close_odo_det)
            fabDone_odo = findViewById(R.id.fabDone_odo)
            edtOdo = findViewById(R.id.edtOdo)
            txt_tot_trips = findViewById(R.id.txt_tot_trips)
            txt_distance = findViewById(R.id.txt_distance)
            txt_duration = findViewById(R.id.txt_duration)
            txt_trip_viewDetails = findViewById(R.id.txt_trip_viewDetails)
            ll_trip = findViewById(R.id.ll_trip)
            ll_trip_fuel_details = findViewById(R.id.ll_trip_fuel_details)
            txt_fuel_dist = findViewById(R.id.txt_fuel_dist)
            bchartTripFuel = findViewById(R.id.bchartTripFuel)

            img_close_fueldist = findViewById(R.id.img_close_fueldist)
            txt_curspeed = findViewById(R.id.txt_curspeed)
            txt_avg_speed = findViewById(R.id.txt_avg_speed)
            txt_violations = findViewById(R.id.txt_violations)

            txt_curltrs = findViewById(R.id.txt_curltrs)
            txt_tank_capacity = findViewById(R.id.txt_tank_capacity)
            txt_fuel_viewDet = findViewById(R.id.txt_fuel_viewDet)
            ll_fuel = findViewById(R.id.ll_fuel)

            txt_alert_today = findViewById(R.id.txt_alert_today)
            txt_alert_yest = findViewById(R.id.txt_alert_yest)
            ll_alerts = findViewById(R.id.ll_alerts)

            txt_poi_zones = findViewById(R.id.txt_poi_zones)
            txt_fen_poizones = findViewById(R.id.txt_fen_poizones)
            ll_geofence = findViewById(R.id.ll_geofence)
            txt_geofence_viewDet = findViewById(R.id.txt_geofence_viewDet)

            pchartUsages = findViewById(R.id.pchartUsages)
            ll_usages = findViewById(R.id.ll_usages)

            ll_temperature = findViewById(R.id.ll_temperature)
            lvTemp = findViewById(R.id.lvTemp)

            ll_immobilize = findViewById(R.id.ll_immobilize)
            txt_imm_curstatus = findViewById(R.id.txt_imm_curstatus)
            txt_time = findViewById(R.id.txt_time)
            txt_immobilise = findViewById(R.id.txt_immobilise)

            btn_map_info1 = findViewById(R.id.btn_map_info1)
            btn_map_info2 = findViewById(R.id.btn_map_info2)
            btn_map_traffic = findViewById(R.id.btn_map_traffic)
            hsv_vehdet = findViewById(R.id.hsv_vehdet)

            ll_slider = findViewById(R.id.ll_slider)
            ll_infolive = findViewById(R.id.ll_infolive)
            ll_toolbar = findViewById(R.id.ll_toolbar)
            dragView = findViewById(R.id.dragView)

            // This sets the class field. The actionBar declared above is a local that shadows it
            // and only hides the title.
            this.actionBar = supportActionBar
            // This runs after every view field is assigned. If clearValues reads any of these
            // lateinit fields, calling it earlier would throw.
            clearValues()

            btn_map_info1.setOnClickListener {
                btnSelectMapType_Click()
            }
            btn_map_info2.setOnClickListener {
                // Directions start only when a vehicle marker exists and has a position. Otherwise
                // the tap does nothing.
                if (myVehicle != null)
                    // The nested checks read myVehicle again for each use, so they rely on the
                    // click running on the main thread where the marker is not replaced
                    // mid-handler.
                    if (myVehicle!!.position != null)
                        googleDirection(myVehicle!!.position.latitude, myVehicle!!.position.longitude)
            }
            btn_map_traffic.setOnClickListener {
                btnMapTraffic_Click()
            }

            // The geofence row and its view-details link both open the same handler, so a tap on
            // either behaves the same.
            ll_geofence.setOnClickListener {
                btnGeofence_Click()
            }
            txt_geofence_viewDet.setOnClickListener {
                btnGeofence_Click()
            }

            // The whole immobilize row and its text both trigger the immobilize handler.
            ll_immobilize.setOnClickListener {
                btnImmobilise_Click()
            }
            txt_immobilise.setOnClickListener {
                btnImmobilise_Click()
            }

            ll_usages.setOnClickListener {
                btnUsages_Click()
            }

            txt_save_as_poi.setOnClickListener {
                btnSaveAsPOI_Click()
            }

            // The anchor point is a fraction of the panel's full slide range from 0 to 1. At 0.75f
            // the sliding panel can rest at three quarters of its expanded height, between
            // collapsed and fully expanded.
            mLayout.setAnchorPoint(0.75f)

        } catch (e: Exception) {
        }
    }

}
