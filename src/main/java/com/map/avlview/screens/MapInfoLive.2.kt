package com.map.avlview.screens

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton

// View fields bound to the layout's odometer, trip, fuel, alert, geofence,
// usage and temperature widgets.
class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {



    /**
     * All of these are lateinit, so reading one before it is assigned throws
     * UninitializedPropertyAccessException. Assign them before any code that uses them runs,
     * including onMapReady. A lateinit field cannot hold null, so a view that may be absent from
     * the layout cannot be kept here as null.
     */
    lateinit var dashboard: LinearLayout
    lateinit var ll_ododetails: LinearLayout
    lateinit var ll_trip_fuel_details: LinearLayout
    lateinit var ll_usages: LinearLayout
    lateinit var ll_alerts: LinearLayout
    lateinit var ll_odometer: LinearLayout
    lateinit var ll_trip: LinearLayout
    lateinit var ll_fuel: LinearLayout
    lateinit var ll_geofence: LinearLayout
    lateinit var ll_temperature: LinearLayout
    lateinit var tv_vno: TextView
    lateinit var tv_date: TextView
    lateinit var txt_avg_speed: TextView
    lateinit var txt_curspeed: TextView
    lateinit var txt_duration: TextView
    lateinit var txt_violations: TextView
    lateinit var txt_distance: TextView
    lateinit var txt_tot_trips: TextView
    lateinit var txt_tank_capacity: TextView
    lateinit var txt_curltrs: TextView
    lateinit var txt_fuel_dist: TextView
    lateinit var txt_odo3: TextView
    lateinit var txt_odo4: TextView
    lateinit var txt_odo5: TextView
    lateinit var txt_odo6: TextView
    lateinit var txt_odo7: TextView
    lateinit var txt_odo_updateNow: TextView
    lateinit var txt_odo_last_updtd: TextView
    lateinit var edtOdo: EditText
    lateinit var fabDone_odo:FloatingActionButton
    lateinit var bchartTripFuel:BarChart
    lateinit var pchartUsages: PieChart
    lateinit var img_close_odo_det: ImageView
    lateinit var img_close_fueldist: ImageView
    lateinit var ll_odo5: LinearLayout
    lateinit var ll_odo6: LinearLayout
    lateinit var ll_odo7: LinearLayout
    lateinit var lbl_odo_manually_updtd: TextView
    lateinit var lvTemp:ListView
    lateinit var ll_pois: LinearLayout
    lateinit var txt_poi_zones: TextView
    lateinit var txt_fen_poizones: TextView
    lateinit var txt_geofence_viewDet: TextView
    lateinit var txt_alert_today: TextView
    lateinit var txt_alert_yest: TextView
    lateinit var txt_trip_viewDetails: TextView
    lateinit var txt_fuel_viewDet: TextView


}
