package com.map.avlview.screens

import android.Manifest
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.map.avlview.data.ConstantValues
import com.map.avlview.viewModel.UserService
import com.map.avlview.viewModel.VehicleService
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * The result launcher is registered in a field initializer because registerForActivityResult must
 * be called before the activity reaches STARTED; calling it later throws IllegalStateException.
 */
class MapInfoLive() : AppCompatActivity(), OnMapReadyCallback {
    lateinit var map_track: ViewGroup
    lateinit var app_bar_map: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var ll_toolbar: LinearLayout
    lateinit var btn_map_traffic: ImageView
    lateinit var btn_map_info1: ImageView
    lateinit var btn_map_info2: ImageView
    lateinit var rl_mapview: RelativeLayout
    /**
     * Stays uninitialised until the map is handed over through OnMapReadyCallback; reading it
     * before then throws UninitializedPropertyAccessException.
     */
    lateinit var mMap: GoogleMap
    lateinit var img_mappointer_to: ImageView
    lateinit var img_ign_loc: ImageView
    private var myVehicle: Marker? = null
    /**
     * Both view models are created lazily on first access, scoped to this activity, and kept
     * across configuration changes such as rotation.
     */
    private val viewModelVehicleService: VehicleService by viewModels()
    private val viewModelUserService: UserService by viewModels()
    /**
     * Bound to the main looper, so posted runnables run on the UI thread and may update the views
     * directly.
     */
    val handler = Handler(Looper.getMainLooper())
    lateinit var ll_infolive: LinearLayout
    lateinit var fabDone_odo: FloatingActionButton
    lateinit var ll_ododetails: LinearLayout
    lateinit var ll_trip_fuel_details: LinearLayout
    lateinit var ll_usages: LinearLayout
    lateinit var img_close_fueldist: ImageView
    lateinit var img_close_odo_det: ImageView
    lateinit var ll_odometer: LinearLayout
    lateinit var title_txt_lastSeen: TextView
    lateinit var txtvehiclename: TextView
    lateinit var txt_plate_no: TextView
    lateinit var lbl_trip_started_tme: TextView
    lateinit var txt_trip_strtd_tme: TextView
    lateinit var title_txt_veh_status: TextView
    lateinit var title_txt_veh_status_time: TextView
    lateinit var img_driver: ImageView
    lateinit var txt_driverName: TextView
    lateinit var txt_drvr_idtype: TextView
    lateinit var txt_drvr_identity: TextView
    lateinit var txt_location_frm: TextView
    lateinit var ll_loc_det: LinearLayout
    lateinit var txt_location_to: TextView
    lateinit var ll_lastseen: LinearLayout
    lateinit var ll_phone: LinearLayout
    lateinit var ll_geofence: LinearLayout
    lateinit var ll_alerts: LinearLayout
    lateinit var txt_alert_today: TextView
    lateinit var txt_alert_yest: TextView
    lateinit var ll_trip: LinearLayout
    lateinit var txt_trip_viewDetails: TextView
    lateinit var txt_tot_trips: TextView
    lateinit var txt_avg_speed: TextView
    lateinit var txt_distance: TextView
    lateinit var txt_duration: TextView
    lateinit var ll_immobilize: LinearLayout
    lateinit var txt_time: TextView
    lateinit var txt_immobilise: TextView
    lateinit var txt_curltrs: TextView
    lateinit var pchartUsages: PieChart
    lateinit var pbSpinner: ProgressBar
    lateinit var txt_fuel_dist: TextView
    lateinit var txt_tank_capacity: TextView
    lateinit var txt_fuel_viewDet: TextView
    lateinit var txt_imm_curstatus: TextView
    lateinit var txt_fen_poizones: TextView
    lateinit var txt_poi_zones: TextView
    lateinit var txt_geofence_viewDet: TextView
    lateinit var txt_ododec: TextView
    lateinit var txt_odo_updateNow: TextView
    lateinit var hsv_vehdet: HorizontalScrollView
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
    lateinit var txt_curspeed: TextView
    lateinit var txt_ign_time: TextView
    lateinit var dialog: AlertDialog
    lateinit var edtOdo: EditText
    lateinit var lbl_odo_manually_updtd: TextView
    lateinit var txt_odo_last_updtd: TextView
    lateinit var dragView: LinearLayout

    lateinit var ll_slider: LinearLayout
    /**
     * Both stay null until the sliding panel reports a state change.
     */
    private var curState: SlidingUpPanelLayout.PanelState? = null
    private var prevState: SlidingUpPanelLayout.PanelState? = null
    lateinit var mLayout: SlidingUpPanelLayout
    lateinit var txt_ign_status: TextView
    lateinit var txt_ign_locname: TextView
    lateinit var txt_save_as_poi: TextView
    lateinit var txt_parkfence: TextView

    lateinit var lvTemp: ListView
    lateinit var ll_temperature: LinearLayout

    lateinit var bchartTripFuel: BarChart
    lateinit var ll_fuel: LinearLayout
    lateinit var txt_violations: TextView

    private var isInPipMode: Boolean = false

    /**
     * Null until a builder is created; PictureInPictureParams exists only from API 26.
     */
    private var pictureInPictureParamsBuilder: PictureInPictureParams.Builder? = null

    private var loadCountRefresh: Int = 0

    private var isinfoLoading: Boolean = true

    private var first_load: Boolean = true

    private var pre_status: String? = ""

    private var pre_angle: Double? = 0.0

    private var isfirst: Boolean = true

    private var isOnAutoRefresh: Boolean = false

    private var needZoom: Boolean = true

    private var isParkEnabled: String? = ""

    private var actionBar: ActionBar? = null
    private var strColor: String? = ""

    private var action: String? = ""

    private var setParkFence: Boolean = false

    /**
     * CALL_PHONE is a dangerous permission, so it has to be granted at runtime before a call can
     * be placed.
     */
    private val PermissionSet = listOf<String>(Manifest.permission.CALL_PHONE)

    private var trafficPrefs = ""

    private var slideoffset = 1.0f

    private var allPermissionsGranted = false

    private var ispip: Boolean = true

    private var isfuelortrip: String = ""

    // Runs the immobilise or mobilise action the confirmation screen sends back
    private var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            try {
                // Runs before the result code is checked, so picture-in-picture is re-enabled even
                // when the confirmation screen is cancelled.
                setIspip(true)
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                }
                // IMMOB_OK is checked on its own, apart from RESULT_OK. "I" immobilises, "M"
                // mobilises, and any other action string is ignored.
                if (result!!.resultCode == ConstantValues.IMMOB_OK) {
                    var ac = result.data?.getStringExtra("EXTRA_ACTION")
                    // ac is null when the extra is missing; the nullable equals then returns
                    // false, so neither branch runs and nothing changes.
                    if (ac.equals("I")) {
                        imMobiliseVehicle();
                    } else if (ac.equals("M")) {
                        mobiliseVehicle()
                    }
                }
            } catch (ex: Exception) {

            }
        }


}
