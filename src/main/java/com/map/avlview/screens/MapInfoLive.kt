/*
 * Drives a live-tracking screen for one vehicle: a map with a moving, rotating marker sits under a
 * sliding panel of cards for driver, status, ignition, odometer, trips, speed, fuel, alerts, POI
 * zones, usage, temperature and immobilization. Requests go out through the VehicleService and
 * UserService view models, and replies come back through LiveData observers; the card-filling
 * methods read the shared vehicle data kept in SharedUtilityFunctions (gVehicleDetails,
 * gVehicleLocator, gOdometer). onCreate must bind the views in initControls before anything else.
 * Then, only when a private token is set, it attaches observers, requests the map and loads data;
 * otherwise it routes to the no-internet, launcher or login screen. Random tokens in the shared
 * infoloadcount and timercount let only the newest refresh and the newest auto-collapse timer act,
 * and one main-looper handler carries every delayed step until onDestroy clears it.
 */
package com.map.avlview.screens

import android.Manifest
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Rational
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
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
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.PercentFormatter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.SphericalUtil
import com.google.maps.android.ui.IconGenerator
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.SharedUtilityFunctions.Companion.alertCurrentVehicleId
import com.map.avlview.data.SharedUtilityFunctions.Companion.alertCurrentVehicleName
import com.map.avlview.data.SharedUtilityFunctions.Companion.gCurrentVehicle
import com.map.avlview.data.SharedUtilityFunctions.Companion.gOdometer
import com.map.avlview.data.SharedUtilityFunctions.Companion.gVehicleDetails
import com.map.avlview.data.SharedUtilityFunctions.Companion.gVehicleLocator
import com.map.avlview.data.SharedUtilityFunctions.Companion.hasPrivilege
import com.map.avlview.data.SharedUtilityFunctions.Companion.infoloadcount
import com.map.avlview.model.KeyValuePair
import com.map.avlview.modeladapter.TemperatureAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.utils.GeneralUtil.Factory
import com.map.avlview.viewModel.UserService
import com.map.avlview.viewModel.VehicleService
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.math.BigDecimal
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * **MapInfoLive** — Live tracking screen for a single vehicle. Shows the vehicle on a Google Map
 * together with info panels (driver, location, ignition, odometer, trips, speed, fuel, alerts,
 * POI zones, usage, temperature and immobilization).
 *
 * Screen showing live details of one vehicle over a map in a sliding panel. All view fields are
 * lateinit and are assigned only in initControls, so initControls must run before any of them is
 * read.
 *
 * Live map screen of a vehicle: its view and state properties,
 * and onCreate, which sets up the screen or starts the other screens.
 *
 * The result launcher is registered in a field initializer because registerForActivityResult must
 * be called before the activity reaches STARTED; calling it later throws IllegalStateException.
 */
class MapInfoLive() : AppCompatActivity(), OnMapReadyCallback {
    // View fields bound to the layout's odometer, trip, fuel, alert, geofence,
    // usage and temperature widgets.
    lateinit var map_track: ViewGroup
    lateinit var app_bar_map: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var ll_toolbar: LinearLayout
    lateinit var btn_map_traffic: ImageView
    lateinit var btn_map_info1: ImageView
    lateinit var btn_map_info2: ImageView
    lateinit var rl_mapview: RelativeLayout
    /**
     * Assigned only in onMapReady, so every map call before the asynchronous map callback throws
     * on this lateinit read; most callers sit inside try blocks that swallow that exception.
     */
    lateinit var mMap: GoogleMap
    lateinit var img_mappointer_to: ImageView
    lateinit var img_ign_loc: ImageView
    /**
     * The one vehicle marker. It stays null until setPinLocation first runs with a locator fix;
     * after that it is moved and re-iconed, never added again.
     */
    private var myVehicle: Marker? = null
    /**
     * Created lazily by the viewModels delegate and scoped to this activity, so the same instance
     * and its LiveData survive configuration changes such as rotation.
     */
    internal val viewModelVehicleService: VehicleService by viewModels<VehicleService>()
    private val viewModelUserService: UserService by viewModels()
    /**
     * Bound to the main looper, so posted runnables run on the UI thread and may update the views
     * directly.
     * Marker and view updates must run on the main thread; the slide animation reposts here.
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
    /**
     * Holds the most recent progress dialog; showProgress replaces it, and dismissProgress, the
     * picture-in-picture handler and onDestroy close it.
     */
    lateinit var dialog: AlertDialog
    lateinit var edtOdo: EditText
    lateinit var lbl_odo_manually_updtd: TextView
    lateinit var txt_odo_last_updtd: TextView
    lateinit var dragView: LinearLayout

    lateinit var ll_slider: LinearLayout
    /**
     * Both stay null until the sliding panel reports a state change.
     * The previous and current panel states together decide whether setPinLocation refits the
     * camera.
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

    /**
     * Mirrors the last picture-in-picture callback; onStop finishes the activity while this is
     * true, so stopping the floating window ends the screen.
     */
    private var isInPipMode: Boolean = false

    /**
     * Null until a builder is created; PictureInPictureParams exists only from API 26.
     * Stays null until onCreate builds it on API 26+ with a private token present, so every use
     * must handle null.
     */
    private var pictureInPictureParamsBuilder: PictureInPictureParams.Builder? = null

    /**
     * Records the token of the last refreshData call that actually sent an info request.
     */
    var loadCountRefresh: Int = 0

    private var isinfoLoading: Boolean = true

    private var first_load: Boolean = true

    /**
     * setPinLocation writes the locator status here before it rebuilds the icon, so
     * setVehicleImage reads the status of the same update; it stays empty until the marker has
     * moved at least once.
     */
    private var pre_status: String? = ""

    /**
     * Last heading worked out from two marker positions while the vehicle reported 'M';
     * setPinLocation reuses it when the locator sends an angle of 0.0.
     */
    private var pre_angle: Double? = 0.0

    /**
     * Cleared by initValues once the first load has started.
     */
    var isfirst: Boolean = true

    var isOnAutoRefresh: Boolean = false

    /**
     * While true, the next setPinLocation jumps the camera to the marker at city zoom and then
     * clears it; onMapReady sets it so the first fix gets centred.
     */
    var needZoom: Boolean = true

    /**
     * setVehicleImage resets this to 'X' on every call, sets 'Y' on the park-fence branch and 'N'
     * on the ignition-off branch. It stays 'X' when the vehicle is disconnected, moving, or has
     * ignition on without a fence. The fence toggle is offered only when the value is not 'X'.
     */
    private var isParkEnabled: String? = ""

    private var actionBar: ActionBar? = null
    /**
     * Colour string picked by setVehicleImage and parsed in setCustomMarker, so setVehicleImage
     * must run first whenever a marker icon is built.
     */
    private var strColor: String? = ""

    // Immobilization states
    // I - Eligible for Immobilization.
    // M - Eligible for Mobilization.
    // I_P - Immobilization is in pending.
    // M_P - Mobilization is in pending.
    private var action: String? = ""

    /**
     * True means the next toggle turns the park fence on ('Y'), and false means it removes it
     * ('N'). setVehicleImage and mapLong_Click set it together with the matching label text.
     */
    private var setParkFence: Boolean = false

    /**
     * A single-entry list: callDriverWithPermission checks index 0 and requests the whole list
     * with request code 0.
     */
    private val PermissionSet = listOf<String>(Manifest.permission.CALL_PHONE)

    /**
     * 'Y' or 'N' as btnMapTraffic_Click wrote it, or empty when nothing was ever saved. onMapReady
     * treats anything but 'Y' as traffic off.
     */
    private var trafficPrefs = ""

    /**
     * Latest slide fraction from the panel listener, where 0 means collapsed and 1 means expanded;
     * it starts at 1.0.
     */
    private var slideoffset = 1.0f

    /**
     * Latches to true once the call permission is seen as granted; nothing in this class sets it
     * back to false.
     */
    private var allPermissionsGranted = false

    /**
     * Lets onUserLeaveHint enter picture-in-picture. It is cleared before this screen launches
     * another screen or the dialer, so leaving for them does not shrink this one, and set again
     * when a launched screen returns or the call permission is denied.
     */
    private var ispip: Boolean = true

    /**
     * 'trip' makes the trip/fuel observer chart the first list of the reply, and any other value
     * charts the second; getTripFuelDetails sets it before the request.
     */
    private var isfuelortrip: String = ""

    // Runs the immobilise or mobilise action the confirmation screen sends back
    private var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            try {
                // Any return from a launched screen allows picture-in-picture again, whatever the
                // result.
                ispip = true
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                }
                // Only the IMMOB_OK result code sends a command: an EXTRA_ACTION of 'I'
                // immobilises, 'M' mobilises, and any other value is ignored.
                if (result!!.resultCode == ConstantValues.IMMOB_OK) {
                    var ac = result.data?.getStringExtra("EXTRA_ACTION")
                    if (ac.equals("I")) {
                        imMobiliseVehicle();
                    } else if (ac.equals("M")) {
                        mobiliseVehicle()
                    }
                }
            } catch (ex: Exception) {

            }
        }

    lateinit var dashboard: LinearLayout
    lateinit var tv_vno: TextView
    lateinit var tv_date: TextView
    lateinit var ll_pois: LinearLayout

    /**
     * The content view and views are set up on every start. The map, observers and data load
     * follow only when a private token exists; otherwise startScreens decides where to go.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try{
            SharedUtilityFunctions.setLayOutDirection(this as Activity)
            setContentView(R.layout.activity_map_info_live)
            // Must come first, because every later step reads the lateinit views it binds.
            initControls()
            // Without a private token the map is not set up; other screens are started instead
            if(SharedUtilityFunctions.pvtToken!=""){
                // Observers are attached here, before initValues sends the first info request, and
                // they follow this activity's lifecycle.
                initObserve()
                initMapFragment()
                resetControls()
                initValues()
                sliderStateManagement()
                // PictureInPictureParams exists only from API 26; below that the builder stays
                // null and pictureInPictureMode does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pictureInPictureParamsBuilder = PictureInPictureParams.Builder()
                }
            }
           else{
                startScreens()
            }
        }
        catch (e:Exception){

        }

    }

    // Looks up the views, sets up the toolbar and wires the click listeners of the info screen.
    fun initControls() {
        try {
            toolbar = findViewById(R.id.toolbarMapView)
            toolbar.setTitleTextColor(Color.BLACK);
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            // setSupportActionBar must run before the supportActionBar read below, which would
            // return null otherwise.
            setSupportActionBar(toolbar)
            val actionBar = supportActionBar
            actionBar?.setDisplayShowTitleEnabled(false)
            toolbar.setTitle("")
            toolbar.subtitle = ""
            // The toolbar arrow goes through toolbar_NavigationClick to the vehicle list rather
            // than through onBackPressed.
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

            this.actionBar = supportActionBar
            // Runs right after binding, so the cards start blank and every odometer digit reads 0
            // until data arrives.
            clearValues()

            btn_map_info1.setOnClickListener {
                btnSelectMapType_Click()
            }
            btn_map_info2.setOnClickListener {
                // Directions need a placed marker, so before the first location fix this button
                // does nothing.
                if (myVehicle != null)
                    if (myVehicle!!.position != null)
                        googleDirection(myVehicle!!.position.latitude, myVehicle!!.position.longitude)
            }
            btn_map_traffic.setOnClickListener {
                btnMapTraffic_Click()
            }

            ll_geofence.setOnClickListener {
                btnGeofence_Click()
            }
            txt_geofence_viewDet.setOnClickListener {
                btnGeofence_Click()
            }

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

            // The anchored state leaves the panel open at 75% of its slide range, and slider_Click
            // treats it as open.
            mLayout.setAnchorPoint(0.75f)

        } catch (e: Exception) {
        }
    }

    /**
     * Every observer is bound to this activity's lifecycle, so callbacks run on the main thread
     * only while the screen is started and are removed when it is destroyed. The calls that fill
     * these LiveData values are made elsewhere in this class.
     */
    fun initObserve() {

        var photoBitmap: Bitmap? = null
        // The photo arrives under the 'status' key as a base64 PNG data URI. The prefix is
        // stripped before decoding, and an empty remainder shows the placeholder instead.
        viewModelUserService.mapStaffImage.observe(this) { response: Map<String, Any?>? ->
            if (response != null) {
                if (response != null) {
                    val base64ImageString =
                            response["status"].toString()
                                    .replace("data:image/png;base64,", "")
                    if (base64ImageString.isNotEmpty()) {
                        photoBitmap = StringToBitMap(base64ImageString)
                        // getRoundedRectBitmap rounds with half the width and half the height, so
                        // a square photo comes out as a circle.
                        val bImage: Bitmap? = photoBitmap?.let { getRoundedRectBitmap(it, 54) }
                        img_driver.setImageBitmap(bImage)
                    } else {
                        img_driver.setImageResource(R.drawable.ic_person_circle)
                    }
                } else {
                    img_driver.setImageResource(R.drawable.ic_person_circle)
                }
            }
        }

        // Any non-null park-fence reply closes the progress dialog that setParkFence opened.
        viewModelVehicleService.strParkFence.observe(this) { response: String? ->
            if (response != null) {
                dismissProgress()
            }
        }

        // These two lists live outside the callback and are cleared on each non-null reply, so
        // every reply rebuilds the chart from scratch.
        val pieentries: MutableList<PieEntry> = mutableListOf()
        val colors: MutableList<Int> = mutableListOf()
        viewModelVehicleService.listVehicleUsage.observe(this) { response: MutableList<KeyValuePair>? ->
            if (response != null) {
                pieentries.clear()
                colors.clear()

                // A non-empty list is read as moving, idling and stopped at indices 0 to 2, each
                // with its own colour; an empty list becomes a single 100 slice labelled
                // Disconnected.
                if (response.size != 0) {
                    var itmmov: PieEntry = PieEntry(response[0].keyValue.toFloat(), response[0].keyName)
                    pieentries.add(itmmov)
                    colors.add(Color.parseColor(resources.getString(R.string.colorMoving)))

                    var itmidl: PieEntry = PieEntry(response[1].keyValue.toFloat(), response[1].keyName)
                    pieentries.add(itmidl)
                    colors.add(Color.parseColor(resources.getString(R.string.colorIdling)))

                    var itmstop: PieEntry = PieEntry(response[2].keyValue.toFloat(), response[2].keyName)
                    pieentries.add(itmstop)
                    colors.add(Color.parseColor(resources.getString(R.string.colorStopped)))

                } else {
                    var itmdisconnect: PieEntry = PieEntry(100.toFloat(), "Disconnected")
                    pieentries.add(itmdisconnect)
                    colors.add(Color.parseColor(resources.getString(R.string.colorDisconnected)))
                }


                pchartUsages.setUsePercentValues(true)
                pchartUsages.getDescription().setText("");
                pchartUsages.setDrawHoleEnabled(false)
                pchartUsages.setTouchEnabled(false)
                pchartUsages.setRotationEnabled(false)

                val pieDataSet = PieDataSet(pieentries, "")
                val pieData = PieData(pieDataSet)
                pieData.setValueFormatter(PercentFormatter())

                pieDataSet.colors = colors

                pchartUsages.setData(pieData)
                pchartUsages.setDrawEntryLabels(false)

                // This later call overrides the earlier one, so the chart is drawn as a ring with
                // a transparent centre, and its values, legend and labels are all hidden.
                pchartUsages.setDrawHoleEnabled(true)
                pchartUsages.setHoleColor(Color.TRANSPARENT)
                pchartUsages.getDescription().isEnabled = false
                pchartUsages.getLegend().setEnabled(false)
                pchartUsages.getData().setDrawValues(false)
                pchartUsages.notifyDataSetChanged()
                pchartUsages.invalidate()
            } else {
                dismissProgress()
                if (!Factory.isNetworkAvailable(this)) {
                    intent = Intent(this, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
                var itmdisconnect: PieEntry = PieEntry(100.toFloat(), "Disconnected")
                pieentries.add(itmdisconnect)
                colors.add(Color.parseColor(resources.getString(R.string.colorDisconnected)))
            }

        }

        // Only a reply that trims to exactly 'S' counts as success; any other reply, blank
        // included, shows the odometer update error.
        viewModelVehicleService.strOdometer.observe(this) { response: String? ->
            if (response != null) {
                if (response.isBlank() || response.trim() != "S") {
                    Factory.ShowAlertDialogOnError(
                            this, resources.getString(R.string.lang_dash_odomtrupdate_error),
                            resources.getString(R.string.lang_dash_odomtrupdate),
                            resources.getString(R.string.lang_ok))
                } else {
                    // The saved value comes from the edit box, not from the reply, and is copied
                    // into both the global odometer and the current vehicle.
                    gOdometer = edtOdo.text.toString().trim().toDouble()
                    gOdometer?.let {
                        gCurrentVehicle?.odometer_reading = it
                    }
                    ll_ododetails.visibility = View.GONE
                    // Splits the Double's text form: 12345.6 gives '12345' and '6', and the
                    // fraction goes to txt_ododec.
                    val parts: List<String> = gCurrentVehicle?.odometer_reading.toString().split(".")
                    if (parts.size == 2) {
                        this.txt_ododec.text = parts[1]
                    }

                    if (parts[0] != null) {
                        var number = parts[0].length
                        // Worked example: '12345' is padded to '00012345' and reversed to
                        // '54321000', so txt_odo0 shows 5 and txt_odo4 shows 1.
                        val value: String = parts[0].padStart(8, '0')
                        val odos: CharArray = value.toCharArray()
                        odos.reverse()
                        this.txt_odo0.text = odos[0].toString()
                        this.txt_odo1.text = odos[1].toString()
                        this.txt_odo2.text = odos[2].toString()
                        this.txt_odo3.text = odos[3].toString()
                        this.txt_odo4.text = odos[4].toString()
                        ll_odo5.visibility = View.GONE
                        ll_odo6.visibility = View.GONE
                        ll_odo7.visibility = View.GONE
                        // Extra boxes open from the widest case down: 8 or more digits show boxes
                        // 5 to 7, 7 digits show 5 and 6, 6 digits show only 5, and 5 or fewer keep
                        // all three hidden.
                        if (number >= 8) {

                            this.txt_odo5.text = odos[5].toString()
                            this.txt_odo6.text = odos[6].toString()
                            this.txt_odo7.text = odos[7].toString()

                            ll_odo7.visibility = View.VISIBLE
                            ll_odo6.visibility = View.VISIBLE
                            ll_odo5.visibility = View.VISIBLE
                        }

                        else if (number >= 7) {

                            this.txt_odo5.text = odos[5].toString()
                            this.txt_odo6.text = odos[6].toString()

                            ll_odo7.visibility = View.GONE
                            ll_odo6.visibility = View.VISIBLE
                            ll_odo5.visibility = View.VISIBLE
                        }

                        else if (number >= 6) {
                            this.txt_odo5.text = odos[5].toString()
                            ll_odo7.visibility = View.GONE
                            ll_odo6.visibility = View.GONE
                            ll_odo5.visibility = View.VISIBLE
                        }
                    }
                    // Shows the update text stored by the last info load, not the time of this
                    // save.
                    this.txt_odo_last_updtd.text =
                            " " + gVehicleDetails?.odoUpdated
                }
            }
        }

        // The reply holds two lists: index 0 is charted as trip distance and index 1 as fuel.
        // isfuelortrip, set by whichever card asked, picks between them and the heading.
        viewModelVehicleService.listTripFuel.observe(this) { response: MutableList<MutableList<KeyValuePair>>? ->
            if (response != null) {
                if (isfuelortrip.equals("trip")) {
                    txt_fuel_dist.text = resources.getString(R.string.lang_tripdistance)
                    createTripFuelChart(response[0])
                } else {
                    txt_fuel_dist.text = resources.getString(R.string.lang_text_fuel)
                    createTripFuelChart(response[1])
                }
            } else {
                if (!Factory.isNetworkAvailable(this)) {
                    intent = Intent(this, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
            }
        }

        // Each reply replaces the adapter, so the list shows only the latest readings.
        viewModelVehicleService.listTemperature.observe(this) { response: MutableList<KeyValuePair>? ->
            if (response != null) {
                this.lvTemp.adapter = TemperatureAdapter(this, response)
            }
        }

        // Any non-null reply is shown as pending: the action label is blanked and the status and
        // time lines show the pending texts.
        viewModelVehicleService.mapmobilise.observe(this) { response: Map<String, Any?>? ->
            if (response != null) {
                if (response!= null){
                    txt_immobilise.text = ""
                    txt_imm_curstatus.text = resources.getString(R.string.lang_mobilized_txt)
                    txt_time.text = resources.getString(R.string.lang_mobilize_pending)
                }
            }
        }

        viewModelVehicleService.mapimMobilise.observe(this) { response: Map<String, Any?>? ->
            if (response != null) {
                if (response!= null) {
                    txt_immobilise.text = ""
                    txt_imm_curstatus.text = resources.getString(R.string.lang_immobilized_txt)
                    txt_time.text = resources.getString(R.string.lang_immobilize_pending)
                }
            }
        }

        // Info replies and location replies each go to a separate observer object that holds this
        // activity.
        viewModelVehicleService.vehicleLite.observe(this, MapInfoLiveVehicleObserver(this))

        viewModelVehicleService.vehicleLocator.observe(this, MapInfoLiveLocationObserver(this))
    }

    /**
     * Option index 0 is street and 1 is satellite, matching the cases in changeMapType.
     */
    fun btnSelectMapType_Click() {
        try {
            val arrOptions: Array<CharSequence> = arrayOf(
                resources.getString(R.string.lang_street),
                resources.getString(R.string.lang_satellite)
            )
            val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.lang_maptype))
            builder.setItems(arrOptions, DialogInterface.OnClickListener { dialog, opt ->
                changeMapType(opt)
            })
            builder.show()
        } catch (ex: Exception) {
        }
    }


    /**
     * Satellite is shown as hybrid, which is imagery with roads and labels; any index other than 0
     * or 1 leaves the type unchanged.
     */
    fun changeMapType(opt: Int) {
        try {
            when (opt) {
                0 -> {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                }
                1 -> {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Flips the traffic layer and saves 'Y' or 'N' in the default preferences; initValues reads it
     * back into trafficPrefs when the screen next opens.
     */
    fun btnMapTraffic_Click() {
        try {
            if (mMap != null) {
                val isTrafficEnabled = mMap.isTrafficEnabled
                mMap.isTrafficEnabled = !isTrafficEnabled
                val pref: SharedPreferences =
                        getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
                val editor = pref.edit()
                if (mMap.isTrafficEnabled) {
                    editor.putString("trafficEnabled", "Y")
                    editor.apply()
                    btn_map_traffic.setImageResource(R.drawable.ic_traffic_icon_active)
                } else {
                    editor.putString("trafficEnabled", "N")
                    editor.apply()
                    btn_map_traffic.setImageResource(R.drawable.ic_traffic_icon)
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends a maps directions link with the coordinates as the destination to any app that can
     * view it.
     */
    fun googleDirection(lat: Double, lon: Double) {
        try {
            val intent = Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lon))
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (ex: Exception) {
        }
    }

    /** Clears all panel text fields, resets the driver image and hides the odometer and trip fuel panels. */
    fun resetControls() {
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
            trafficPrefs = sharedPreferences.getString("trafficEnabled", "").toString()
            // A random token in 100..1000 goes into the global. refreshData sends its request only
            // while its argument still equals this value, so a caller holding an older token is
            // ignored.
            SharedUtilityFunctions.infoloadcount = (100..1000).random()

            txtvehiclename.text = SharedUtilityFunctions.gCurrentVehicle?.vehicleName
            // showProgress has to run before the dismissProgress below, whose delayed runnable
            // closes this dialog after 2 s whether or not data has arrived.
            showProgress(resources.getString(R.string.lang_fetching))
            isfirst = false
            // Opening the panel also starts the auto-collapse timer with the current timercount.
            PanelExpand()

            refreshData(SharedUtilityFunctions.infoloadcount)
            dismissProgress()

        } catch (e: Exception) {

        }
    }

    /** Displays a progress dialog with the given message. */
    fun showProgress(msg: String) {
        // Replaces the dialog field on every call, closing a dialog still showing first.
        // dismissProgress reads this field, so showProgress must run first or the lateinit read
        // throws.
        if (::dialog.isInitialized) dialog.dismiss()
        dialog = GeneralUtil.Factory.setProgressDialog(this, msg)
        dialog.show()
    }

    /** Dismisses the progress dialog after a short delay. */
    private fun dismissProgress() {
        // After 2000 ms the runnable also re-centres the camera above the panel, so every progress
        // close doubles as a camera refit. The dialog field must already hold a dialog by then.
        handler.postDelayed(object : Runnable {
            override fun run() {
                changeCameraBounds()
                dialog.dismiss()
            }
        }, 2000)
    }


    /** Handles the toolbar back navigation: returns to the vehicle list. */
    private fun toolbar_NavigationClick() {
        intent = Intent(this, VehicleList::class.java)
        intent.putExtra("EXTRA_ORIGIN", "MAPLIVE")
        // Most screen switches in this class call finish before startActivity, so this screen does
        // not stay on the back stack.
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
        // Returning true makes the inflated menu show.
        return true
    }


    /** Loads all vehicle info panels and sets their visibility from privileges and vehicle features. */
    fun loadVehicleInfoWithPrivileges() {
        try {
            // Every show method reads gVehicleDetails, so that field must hold the new info before
            // this runs.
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

            // The usage card also sends its own request, so the pie chart fills in later through
            // the usage observer.
            if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sInfoUsage, this, false)) { loadVehicleUsge() ; ll_usages.visibility = View.VISIBLE } else { ll_usages.visibility = View.GONE }

            // Temperature needs both the vehicle flag 'Y' and a plan name of 'Pro' or 'Pro-B';
            // fillTemperatureList then requests the readings.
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


            // The fuel card depends only on the vehicle's sensor flag, not on a privilege.
            if (SharedUtilityFunctions.gVehicleDetails?.fuelSensorEnabled == "Y") {
                ll_fuel.visibility = View.VISIBLE
            } else {
                ll_fuel.visibility = View.GONE
            }

            // These visibility checks pass false as the third hasPrivilege argument, while the
            // click handlers pass true.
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
            // If the fragment is missing or of another type, the cast throws, the catch swallows
            // it, and no map callback is requested.
            val mapFragment = supportFragmentManager.findFragmentById(R.id.map_track) as SupportMapFragment
            mapFragment.getMapAsync(this)
        } catch (e: Exception) {

        }
    }

    /** Initializes the Google Map, settings, and traffic layer. */
    override fun onMapReady(googleMap: GoogleMap) {
        try {

            mMap = googleMap
            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            mMap.uiSettings.isZoomControlsEnabled = false

            // Restores the saved traffic choice; anything but 'Y', including an empty preference,
            // starts with traffic off and the inactive icon.
            if (trafficPrefs == "Y") {
                mMap.isTrafficEnabled = true
                btn_map_traffic.setImageResource(R.drawable.ic_traffic_icon_active)
            } else {
                mMap.isTrafficEnabled = false
                btn_map_traffic.setImageResource(R.drawable.ic_traffic_icon)
            }


            // The pressed point is ignored, because every option in the long-press menu acts on
            // the vehicle marker.
            mMap.setOnMapLongClickListener(object : GoogleMap.OnMapLongClickListener {
                override fun onMapLongClick(lng: LatLng) {
                    mapLong_Click()
                }
            })


            // Set before the first location request, so the first marker placement jumps to city
            // zoom.
            needZoom = true
            getMapLiveLocation()


        } catch (e: Exception) {

        }
    }

    /**
     * Shared cancel listeners for the long-press dialogs; each only dismisses the dialog it is
     * attached to.
     */
    companion object {
        private val MapLongClickPoiCancel: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, whichButton ->
            dialog?.dismiss()
        }

        private val MapLongClickCancel: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, whichButton -> dialog?.dismiss() }
    }

    /**
     * Shows nothing until a location fix exists. With speed at or below 5 and a known fence state
     * (isParkEnabled not 'X'), the menu holds the fence toggle, with save-POI first when the
     * geofence privilege holds. In any other case only save-POI is offered, and nothing without
     * the privilege.
     */
    fun mapLong_Click() {
        try {
            var options: Array<CharSequence>? = null

            if (SharedUtilityFunctions.gVehicleLocator != null) {
                if (SharedUtilityFunctions.gVehicleLocator!!.speed <= 5 &&
                    isParkEnabled != "X"
                ) {
                    var strFence = resources?.getString(R.string.lang_text_create_park_fence)
                    // The toggle defaults to creating a fence and switches to removal when the
                    // fence is already 'Y', matching the label text chosen here.
                    setParkFence = true
                    if (isParkEnabled == "Y") {
                        strFence = resources?.getString(R.string.lang_text_Remove_fence)
                        setParkFence = false
                    }
                    if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sMapGeoFence,this, false)) {
                        val strPOI = resources?.getString(R.string.lang_text_save_poi)
                        // The order matters: chooseMapPOIOptions treats index 0 as save-POI and
                        // index 1 as the fence toggle.
                        options = arrayOf(strPOI!!, strFence!!)
                    } else {
                        options = arrayOf(strFence!!)
                    }
                    val builder = android.app.AlertDialog.Builder(this)
                    builder.setCancelable(true)
                    builder.setTitle(resources?.getString(R.string.lang_options))
                    builder.setPositiveButton(
                        resources?.getString(R.string.lang_Cancel),
                        MapLongClickCancel
                    )
                    builder.setItems(options, DialogInterface.OnClickListener { dialog, item ->
                        chooseMapPOIOptions(item)
                    })
                    builder.show()
                }else {
                    if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sMapGeoFence, this, false)) {
                        val strPOI = resources?.getString(R.string.lang_text_save_poi)
                        options = arrayOf(strPOI!!)
                        val builder = android.app.AlertDialog.Builder(this)
                        builder.setCancelable(true)
                        builder.setTitle(resources?.getString(R.string.lang_options))
                        builder.setPositiveButton(
                            resources?.getString(R.string.lang_Cancel),
                            MapLongClickPoiCancel
                        )
                        builder.setItems(
                            options,
                            DialogInterface.OnClickListener { dialog, item ->
                                chooseMapPOIOptions2(item)
                            })
                        builder.show()
                    }
                }
            }
        } catch (ea: Exception) {
        }
    }

    /**
     * Handles the POI-only menu. Index 0 opens AddPlace at the marker's coordinates, passed as
     * strings, through resultLauncher, after clearing ispip so leaving for it does not start
     * picture-in-picture.
     */
    fun chooseMapPOIOptions2(opt: Int) {
        try {
            if (opt == 0) {
                if (myVehicle != null) {
                    if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sMapGeoFence)) {
                        ispip = false
                        intent = Intent(this, AddPlace::class.java)
                        intent.putExtra("EXTRA_ORIGIN", "INFOVIEW")
                        intent.putExtra("EXTRA_LAT", myVehicle?.position?.latitude.toString())
                        intent.putExtra("EXTRA_LON", myVehicle?.position?.longitude.toString())
                        resultLauncher.launch(intent)
                    }
                }
            }
        } catch (locationException: Exception) {

        }
    }

    /**
     * Index 1 toggles the park fence and updates the label at once, before any reply; index 0
     * saves a POI the same way chooseMapPOIOptions2 does.
     */
    fun chooseMapPOIOptions(opt: Int) {
        try {
            if (opt == 1) {
                if (setParkFence) {
                    setParkFence("Y")
                    txt_parkfence.text = resources?.getString(R.string.lang_remove_fence)

                } else {
                    setParkFence("N")
                    txt_parkfence.text = resources?.getString(R.string.lang_text_create_park_fence)
                }
            } else if (opt == 0) {
                if (myVehicle != null) {
                    if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sMapGeoFence)) {
                        ispip = false
                        intent = Intent(this, AddPlace::class.java)
                        intent.putExtra("EXTRA_ORIGIN", "INFOVIEW")
                        intent.putExtra("EXTRA_LAT", myVehicle?.position?.latitude.toString())
                        intent.putExtra("EXTRA_LON", myVehicle?.position?.longitude.toString())
                        resultLauncher.launch(intent)
                    }
                }
            }


        } catch (locationException: Exception) {

        }
    }

    internal fun startAnimationLoading() {
        pbSpinner.visibility = View.VISIBLE
    }

    /**
     * Hides the spinner one second after this call, on the main thread.
     */
    internal fun endAnimationLoading() {
        handler.postDelayed(Runnable {
            pbSpinner.visibility = View.GONE
        }, 1000)
    }

    /**
     * Places or moves the vehicle marker from gVehicleLocator and keeps it in view. The first call
     * adds a flat marker. Later calls slide it over 3 s and, while the status is 'M', work out the
     * heading from the old and new positions. The icon is rebuilt on every call from the chosen
     * angle.
     */
    fun setPinLocation() {
        try {

            if (SharedUtilityFunctions.gVehicleLocator != null) {
                var angle = SharedUtilityFunctions.gVehicleLocator?.angle
                if (myVehicle == null) {
                    // A flat marker lies on the map and turns with it when the camera rotates.
                    myVehicle = mMap.addMarker(
                        MarkerOptions().position(
                            LatLng(
                                SharedUtilityFunctions.gVehicleLocator!!.latitude,
                                SharedUtilityFunctions.gVehicleLocator!!.longitude
                            )
                        ).flat(true)
                    )

                    myVehicle?.title = SharedUtilityFunctions.gCurrentVehicle?.vehicleName
                    myVehicle?.snippet = SharedUtilityFunctions.gCurrentVehicle?.plateNumber
                } else {
                    myVehicle?.title = SharedUtilityFunctions.gCurrentVehicle?.vehicleName
                    myVehicle?.snippet = SharedUtilityFunctions.gCurrentVehicle?.plateNumber
                    val newLatLng = LatLng(
                        SharedUtilityFunctions.gVehicleLocator!!.latitude,
                        SharedUtilityFunctions.gVehicleLocator!!.longitude
                    )
                    // If the new point is off screen, the camera pans to it over 3 s at the
                    // current zoom while the marker slides.
                    val bounds = mMap.projection.getVisibleRegion().latLngBounds
                    if (!bounds.contains(newLatLng)) {
                        val cameraPosition =
                            CameraPosition.Builder().target(newLatLng)
                                .zoom(mMap.cameraPosition.zoom) // Sets the zoom
                                .build() // Creates a CameraPosition from the builder
                        mMap.animateCamera(
                            CameraUpdateFactory.newCameraPosition(cameraPosition),
                            3000,
                            null
                        )
                    }
                    animateMarkerToGB(myVehicle, newLatLng)
                    // Stored before the icon is rebuilt below, so setVehicleImage compares against
                    // this same update.
                    pre_status = SharedUtilityFunctions.gVehicleLocator!!.status
                    if(SharedUtilityFunctions.gVehicleLocator!!.status == "M"){

                        // The slide is only posted, not yet run, so the marker still reports its
                        // old position here. When the position is unchanged, the locator's own
                        // angle is kept.
                        if(myVehicle?.position != newLatLng){
                            angle =   myVehicle?.position?.let {
                                SharedUtilityFunctions.getAngleFromLocation(
                                    it,
                                    newLatLng
                                )
                            }
                            pre_angle = angle

                        }
                    }
                }
                if ( myVehicle != null) {
                    if ( myVehicle!!.isVisible == false) {
                        myVehicle!!.setVisible(true)
                    }
                }

                try {
                    var finalAngle = angle
                    // An angle of 0.0 is treated as no heading, so the last computed moving
                    // heading is reused; until one exists pre_angle is 0.0 and the locator's own
                    // angle is kept. A null angle leaves the marker unrotated because the !! in
                    // setCustomMarker throws into its catch.
                    if (finalAngle == 0.0) {
                        if(pre_angle != 0.0) {
                            finalAngle = pre_angle
                        } else {
                            finalAngle = SharedUtilityFunctions.gVehicleLocator?.angle
                        }
                    }
                    // IconGenerator renders the inflated marker view into a bitmap; the null
                    // background drops its default bubble, so only the custom view shows.
                    val iconFactory = IconGenerator(this)
                    iconFactory.setBackground(null);
                    iconFactory.setContentView(setCustomMarker(finalAngle))
                    myVehicle?.setIcon(
                        BitmapDescriptorFactory.fromBitmap(
                            iconFactory.makeIcon()
                        )
                    )
                } catch (ea: Exception) {
                }
                // A high z-index draws the vehicle above other markers, and the centre anchor
                // keeps the rotated icon pivoting on the exact location.
                myVehicle?.zIndex = 1000.0f
                myVehicle?.setAnchor(0.5f, 0.5f)
                // The first placement jumps without animation to city zoom; later updates keep
                // whatever zoom the user chose.
                if (needZoom) {
                    val update =
                        CameraUpdateFactory.newLatLngZoom(
                            myVehicle?.position,
                            ConstantValues.CITY_LEVEL_ZOOM
                        )
                    mMap.moveCamera(update)
                    needZoom = false
                }
                // Checked again after any first zoom, so a marker left outside the visible region
                // is brought back into view.
                val bounds = mMap.projection.getVisibleRegion().latLngBounds
                if (!bounds.contains(myVehicle?.position)) {
                    val cameraPosition =
                        CameraPosition.Builder().target(myVehicle?.position)
                            .zoom(mMap.cameraPosition.zoom)
                            .build() // Creates a CameraPosition from the builder
                    mMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(cameraPosition),
                        3000,
                        null
                    )
                }

                // These are the same three panel transitions that trigger a reload in
                // sliderStateManagement, whose listener records prevState and curState.
                if(prevState == SlidingUpPanelLayout.PanelState.DRAGGING && curState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    changeCameraBounds()
                }

                if(prevState == SlidingUpPanelLayout.PanelState.DRAGGING && curState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    changeCameraBounds()
                }
                if(prevState == SlidingUpPanelLayout.PanelState.COLLAPSED && curState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    changeCameraBounds()
                }
            }
        } catch (ea: Exception) {

        }
    }

    // Slides the marker to the new position over 3 seconds
    fun animateMarkerToGB(marker: Marker?, finalPosition: LatLng?) {
        try {

            val startPosition: LatLng? = marker?.position
            val start = SystemClock.uptimeMillis()
            val interpolator: Interpolator = AccelerateDecelerateInterpolator()
            // Frames go through the main-looper handler, so onDestroy's removeCallbacksAndMessages
            // also stops an unfinished slide.
            handler.post(object : Runnable {
                var elapsed: Long = 0
                var t = 0f
                var v = 0f
                override fun run() {
                    // Calculate progress using interpolator
                    elapsed = SystemClock.uptimeMillis() - start
                    // Progress runs from 0 to 1 over 3000 ms. For example, 1500 ms gives t = 0.5,
                    // which the accelerate-decelerate curve also maps to 0.5, so SphericalUtil
                    // puts the marker halfway along the great-circle path.
                    t = elapsed / 3000.0f
                    v = interpolator.getInterpolation(t)
                    marker?.setPosition(
                        SphericalUtil.interpolate(
                            startPosition,
                            finalPosition,
                            v.toDouble()
                        )
                    )
                    // Repeat till progress is complete.
                    if (t < 1) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16)
                    }
                }
            })
        } catch (ea: Exception) {

        }
    }

    /**
     * Inflates the marker layout with map_track as the parent for layout params but without
     * attaching it, tints its background with strColor and rotates the vehicle image by the angle.
     * setVehicleImage runs first here because it picks strColor. The view is returned even if a
     * later step throws.
     */
    fun setCustomMarker(angle: Double?): View {
        val inflater = LayoutInflater.from(this)
        val markerView = inflater.inflate(R.layout.marker_livehist_layout, map_track, false)
        try {
            val ll_markerview = markerView.findViewById<LinearLayout>(R.id.ll_markerview)
            val markerImg = markerView.findViewById<ImageView>(R.id.img_marker)
            var img: Int? = null;
            if (SharedUtilityFunctions.gVehicleLocator != null) {
                img = setVehicleImage(
                    angle,
                    SharedUtilityFunctions.gVehicleLocator!!.disConnected,
                    SharedUtilityFunctions.gVehicleLocator!!.speed,
                    SharedUtilityFunctions.gVehicleLocator!!.parkfence,
                    SharedUtilityFunctions.gVehicleLocator!!.igOn
                )
            }
            // The background must be a GradientDrawable; otherwise the cast throws and the image
            // and rotation steps are skipped.
            val unwrappedDrawable: Drawable = ll_markerview.background
            (unwrappedDrawable as GradientDrawable).setColor(Color.parseColor(strColor))

            if (img != null) {
                markerImg.setImageResource(img)
            }
            markerImg.rotation = angle!!.toFloat()
        } catch (ex: Exception) {

        }

        return markerView
    }

    /*set icon for live vehicle pin on map based on status*/
    fun setVehicleImage(
        rotateAngle: Double?,
        _status: String,
        _speed: Double,
        _parkfence: String,
        igOn: String,
        ): Int {
        // Chooses the colour and the screen pointer in priority order: disconnected 'Y' is grey,
        // speed above 5 is green, park fence 'Y' is pink, ignition on is blue, anything else is
        // red. For example, speed 3 with fence 'N' and ignition 'Y' gives blue and leaves
        // isParkEnabled at 'X'. It also returns the vehicle drawable id.
        try {
            var vehicleTag: String
            var iconDrawable: Int=0
            isParkEnabled="X"
            strColor = resources.getString(R.string.colorTransRed)
            if (_status == "Y") {// Grey pointer when the status is "Y"
                vehicleTag = "grey"
                strColor = resources.getString(R.string.colorTransGray)
                img_mappointer_to.setBackgroundResource(R.drawable.ic_map_pointer_gray)
            } else if (_speed > 5) { // Green pointer if running
                vehicleTag = "green"
                strColor = resources.getString(R.string.colorTransGreen)
                img_mappointer_to.setBackgroundResource(R.drawable.ic_map_pointer_green)
            } else if (_parkfence == "Y") {// Pink tag if parkfence enabled
                isParkEnabled = "Y"
                vehicleTag = "pink"
                strColor = resources.getString(R.string.colorParkfenceRed)
                if(igOn=="Y")//ignition on blue pointer if parkfence enabled
                    img_mappointer_to.setBackgroundResource(R.drawable.ic_map_pointer_blue)
                else//ignition off red pointer if parkfence enabled
                    img_mappointer_to.setBackgroundResource(R.drawable.ic_map_pointer_red)
            } else if (igOn=="Y") {// Blue pointer if ignition on
                strColor = resources.getString(R.string.colorTransBlue)
                img_mappointer_to.setBackgroundResource(R.drawable.ic_map_pointer_blue)
                vehicleTag = "blue"
            } else {// Red pointer if ignition off
                isParkEnabled = "N"
                vehicleTag = "red"
                strColor = resources.getString(R.string.colorTransRed)
                img_mappointer_to.setBackgroundResource(R.drawable.ic_map_pointer_red)
             }

            // pre_status holds this update's status after a move, so a vehicle still reporting 'M'
            // with ignition on at speed 5 or below keeps the moving colour.
            if (pre_status == "M" && vehicleTag == "blue"){//Green colour when the previous status was "M"
                strColor=resources.getString(R.string.colorTransGreen)
            }

            // The fence label gets its text only when the vehicle is stopped (5 or below) with a
            // known fence state; in every other case it is hidden.
            if ((SharedUtilityFunctions.gVehicleLocator?.speed ?: 0.0) <= 5 && isParkEnabled!="X") {
                var text: String = resources.getString(R.string.lang_text_create_park_fence)
                setParkFence = true
                if (isParkEnabled == "Y") {
                    text = resources.getString(R.string.lang_text_Remove_fence)
                    setParkFence = false
                }
                txt_parkfence.text = text
            } else {
                txt_parkfence.visibility = View.GONE
            }

            // The drawable name comes from the vehicle type: spaces and hyphens become
            // underscores, the text is lower-cased and '_vehicle' is appended, so 'Mini Bus' looks
            // up 'mini_bus_vehicle'. When no drawable has that name, arrow_vehicle is used.
            val driveImage =
                SharedUtilityFunctions.gVehicleDetails?.vType?.replace(" ", "_")?.lowercase(Locale.getDefault())
                    .toString() + "_vehicle"
            iconDrawable = resources.getIdentifier(
                driveImage.replace("-", "_"), "drawable", packageName
            )
            if (iconDrawable == 0) {
                try {
                    iconDrawable = resources.getIdentifier(
                        "arrow_vehicle", "drawable", packageName
                    )
                } catch (exception: Exception) {}
            }
            return iconDrawable
        } catch (exception: Exception) {
        }
        return 0
    }


    /**
     * Load Driver details function
     */
    fun loadDriverDetails(){
        try {
            txt_driverName.text = SharedUtilityFunctions.gVehicleDetails?.driver
            // An empty, 'NA' or any-case 'none' identifier shows the lang_rfid_ibtn_txt label with
            // N/A. Otherwise the type label is chosen by the exact values 'rfid' or 'ibutton', and
            // any other type shows N/A beside the identifier.
            if (SharedUtilityFunctions.gVehicleDetails?.driverIdent.isNullOrEmpty() || SharedUtilityFunctions.gVehicleDetails?.driverIdent == "NA" || SharedUtilityFunctions.gVehicleDetails?.driverIdent?.lowercase(Locale.getDefault()) == "none") {
                txt_drvr_idtype.text = resources.getString(R.string.lang_rfid_ibtn_txt)
                txt_drvr_identity.text = resources.getString(R.string.lang_NA_txt)
            } else {
                if (SharedUtilityFunctions.gVehicleDetails?.driverIdType == "rfid")
                    txt_drvr_idtype.text = resources.getString(R.string.lang_rfid_txt)
                else if (SharedUtilityFunctions.gVehicleDetails?.driverIdType == "ibutton") {
                    txt_drvr_idtype.text = resources.getString(R.string.lang_ibutton_txt)
                }
                else
                    txt_drvr_idtype.text = resources.getString(R.string.lang_NA_txt)
                txt_drvr_identity.text = SharedUtilityFunctions.gVehicleDetails?.driverIdent
            }

            // The photo is requested only when an HR code exists; it arrives later through the
            // mapStaffImage observer in initObserve.
            if(null!= SharedUtilityFunctions.gVehicleDetails?.driverHrCode)
              getStaffImage(SharedUtilityFunctions.gVehicleDetails?.driverHrCode!!)

            // Set again on every refresh, and each call replaces the previous listener.
            ll_phone.setOnClickListener{ll_phone_Click()}
        }
        catch (exception:Exception){
        }
    }

    /**
     * Request the staff image through the user service
     */
     fun getStaffImage(staff_hrcode: String) {
        try {
            viewModelUserService.getStaffImage(staff_hrcode)
        }
        catch (exception:Exception){
        }
    }

    /**
     * Returns null when the text is not valid base64, because decode throws, and also when the
     * decoded bytes are not an image BitmapFactory can read.
     */
    fun StringToBitMap(encodedString: String?): Bitmap? {
        try {
            val encodeByte =
                Base64.decode(encodedString, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
        } catch (e: java.lang.Exception) {
            return null
        }
    }

    /**
     * Draws a rounded rectangle with corner radii of half the width and height, then draws the
     * photo with SRC_IN, so only the pixels inside that shape are kept; a square input becomes a
     * circle. The result is null only if createBitmap itself throws.
     */
    fun getRoundedRectBitmap(bitmap: Bitmap, pixels: Int): Bitmap? {
        var result: Bitmap? = null
        try {
            result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val color = -0xff0100
            val paint = Paint()
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            val rectF = RectF(rect)
            paint.setAntiAlias(true)
            canvas.drawARGB(0, 0, 0, 0)
            paint.setColor(color)
            canvas.drawRoundRect(rectF, (bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(), paint)
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            canvas.drawBitmap(bitmap, rect, rect, paint)
            // The source bitmap is recycled, so callers must not draw or read it after this call.
            bitmap.recycle()
        } catch (exception: Exception) {
        }
        return result
    }


    /**
     * Phone click: call the driver
     */
    fun ll_phone_Click(){
        try {
            // ispip is cleared so that leaving for the dialer or the permission prompt does not
            // start picture-in-picture; onRequestPermissionsResult sets it again on denial.
            ispip=false
            restartTimer()
            callDriverWithPermission(SharedUtilityFunctions.gVehicleDetails?.mobile!!)
        }
        catch (exception:Exception){
        }
    }
    /**
     * Dial the driver, requesting the permission first if needed
     */
    private fun callDriverWithPermission(mobno:String?) {
        try {
            // From API 23 the call permission is checked first. When it is missing, the request is
            // made and this call ends without dialling, so the user taps again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        this, PermissionSet[0]
                    ) == PackageManager.PERMISSION_GRANTED
                )
                    allPermissionsGranted = true
                if (!allPermissionsGranted) {
                    // Requesting for required Permissions
                    ActivityCompat.requestPermissions(
                        this,
                        PermissionSet.toTypedArray(),
                        0
                    )
                } else {//all permissions were granted
                    // A null or empty number shows the empty-number message instead of opening the
                    // dialer.
                    if (mobno != null && mobno?.length!! > 0 && allPermissionsGranted) {
                        val u = Uri.parse("tel:$mobno")
                        val i = Intent(Intent.ACTION_DIAL, u)
                        startActivity(i)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    } else if(!allPermissionsGranted)
                        GeneralUtil.Factory.ShowAlertDialogOnError(
                            this,
                            "",
                            resources.getString(R.string.lang_restricted_permission),
                            resources.getString(R.string.lang_ok)
                        )
                    else if (mobno == null || mobno?.length!! <= 0)
                        GeneralUtil.Factory.ShowAlertDialogOnError(
                            this,
                            "",
                            resources.getString(R.string.lang_empty_mobno),
                            resources.getString(R.string.lang_ok)
                        )
                }
            } else {
                // Below API 23 there is no runtime check, and the dialer opens directly when a
                // number exists.
                if (mobno != null && mobno?.length!! > 0) {
                    val u = Uri.parse("tel:$mobno")
                    val i = Intent(Intent.ACTION_DIAL, u)
                    startActivity(i)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else
                    GeneralUtil.Factory.ShowAlertDialogOnError(
                        this,
                        "",
                        resources.getString(R.string.lang_empty_mobno),
                        resources.getString(R.string.lang_ok)
                    )

            }
        }
        catch (exception:Exception){
        }
    }

    /**
     * Show trip start location
     */
    fun showVehicleStartLocation(){
        try {
            // A missing or empty start location shows the yet-to-start text.
            if (SharedUtilityFunctions.gVehicleDetails?.tripStartLoc.isNullOrEmpty())
                txt_location_frm.text = resources.getString(R.string.lang_yetstart)
            else
                txt_location_frm.text = SharedUtilityFunctions.gVehicleDetails?.tripStartLoc
        }
        catch (exception:Exception){
        }
    }

    // Handles the vehicle status, ignition, parking fence and auto-collapse timer display and actions.
    fun showVehicleStatus() {
        try {
            // Moving is the default label; 'S' gives stopped, 'R' and 'D' the delayed-update text,
            // and 'I' idling. For example, status 'S' with movDur '5 min' shows the stopped label
            // and then '5 min ago'.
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
            if (SharedUtilityFunctions.gVehicleDetails?.movDur != null) {
                if (SharedUtilityFunctions.gVehicleDetails?.status.equals("M")) {
                    title_txt_veh_status.setText(status_message)
                } else {
                    title_txt_veh_status.setText(status_message)
                }
            } else {
                // Without a duration, a dash is appended to the label.
                title_txt_veh_status.setText("$status_message -")
            }
            title_txt_veh_status_time.text = SharedUtilityFunctions.gVehicleDetails?.movDur
            if (SharedUtilityFunctions.gVehicleDetails?.status.equals("S")) {
                title_txt_veh_status_time.text = title_txt_veh_status_time.text.toString() + " ago"
            }
            // The last-seen text is shown with a leading space, as sent.
            title_txt_lastSeen.text = " " + SharedUtilityFunctions.gVehicleDetails?.lastUpdate
            // The trip start time is prefixed with the today text, and its label is hidden when no
            // time is given.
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
    /**
     * Ignition 'Y' shows ON in the accent colour, 'N' shows OFF in red, and null shows not
     * configured in grey; any other value leaves the previous text. It also writes the plate
     * number and wires the park-fence label.
     */
    fun showVehicleIgnition() {
        try {
            txt_plate_no.text = " (" + SharedUtilityFunctions.gVehicleDetails?.plateNumber + ")"
            if (SharedUtilityFunctions.gVehicleDetails?.ig != null) {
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
            // The location pin icon is hidden whenever the ignition location text is empty.
            if (txt_ign_locname.text.isNullOrEmpty()) {
                img_ign_loc.visibility = View.GONE
            } else {
                img_ign_loc.visibility = View.VISIBLE
            }
                // Each refresh re-wires the fence label to the same toggle handler.
                txt_parkfence.setOnClickListener() {
                    btnParkfence_Click()
                }
        } catch (e: Exception) {
        }
    }

    /**
     * Sends the toggle that setParkFence currently selects and changes the label at once; the
     * reply only closes the progress dialog, through the strParkFence observer.
     */
    fun btnParkfence_Click()
    {
        try {
            restartTimer()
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
    /**
     * Draws a new random token in 100..1000 and starts a 3-minute collapse timer for it. Older
     * timers still fire but find a different token and do nothing, so only the last interaction
     * counts. If two draws happen to be equal, either timer may collapse the panel.
     */
    fun restartTimer() {
        try {
            SharedUtilityFunctions.timercount = (100..1000).random(Random)
            val Time:Int = SharedUtilityFunctions.timercount
            startTimer(Time)
        } catch (e: Exception) {
        }
    }
    /**
     * Waits 180000 ms (3 × 60 × 1000) and collapses the panel only if tmecount still equals the
     * global timercount.
     */
    fun startTimer(tmecount:Int) {
        try {
            handler.postDelayed({
                if (tmecount == SharedUtilityFunctions.timercount) {
                    mLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                }
            }, (3 * 60 * 1000L)) // 3 min interval
        } catch (e: Exception) {
        }
    }
    /**
     * Shows progress and sends 'Y' to create the fence or 'N' to remove it; the strParkFence
     * observer closes the dialog when the reply comes.
     */
    fun setParkFence(status:String){
        try {
            var message: String = resources.getString(R.string.lang_fetching)
            showProgress(message)
            viewModelVehicleService.setParkFenceEnable(status)
        } catch (e: Exception) {
        }
    }

    // Odometer, trip, speed and fuel detail panels: fills their views from the shared vehicle data
    // and wires their clicks.
    fun showOdometerDetails() {
        try {
            // Uses the fresh vehicle reading first, then the previous global, then 0.0, and stores
            // the result back, so the update box opens with it.
            var gOdo: Double = SharedUtilityFunctions.gVehicleDetails?.odometer_reading
                ?: SharedUtilityFunctions.gOdometer ?: 0.0
            SharedUtilityFunctions.gOdometer = gOdo

            var list: Array<String>;
            list = SharedUtilityFunctions.gVehicleDetails?.odometer_reading.toString().split('.').toTypedArray()
            if (list.size == 2) {
                txt_ododec.text = list[1]
            }
            if (list[0] != null) {
                // Worked example: 1234567.8 splits into '1234567' and '8'. Padding and reversing
                // gives '76543210', so boxes 0 to 4 show 7, 6, 5, 4, 3, and the 7-digit branch
                // opens boxes 5 and 6 with 2 and 1.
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
                    ll_odo5.visibility = View.GONE
                    ll_odo6.visibility = View.GONE
                    ll_odo7.visibility = View.GONE
                }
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

            // odoUpdated decides the label: empty clears both texts, 'due' shows the due warning
            // in the park-fence colour, and any other value is shown as the last manual update.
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

    /**
     * Fills the trip count, the distance in km and the duration; both the link and the card open
     * the chart in trip mode.
     */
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
            // showFuelDetails sets this same close listener again, and the later assignment
            // replaces this one with an identical handler.
            img_close_fueldist.setOnClickListener {
                btnCloseTripFuel_Click()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Fills the current and average speed and the violation count, taken from one snapshot of
     * gVehicleDetails.
     */
    fun showSpeedDetails() {
        try {
            val gVehicleDetails = SharedUtilityFunctions.gVehicleDetails
            if (gVehicleDetails != null) {
                txt_curspeed.text =
                    " " + gVehicleDetails.speed + " " + resources.getString(R.string.lang_kmperhr)

                // French text leaves out the leading space before the average speed.
                if (SharedUtilityFunctions.lang == "fr")
                    txt_avg_speed.text =
                        gVehicleDetails.avgSpeed.toString() + " " + resources.getString(R.string.lang_kmperhr)
                else
                    txt_avg_speed.text =
                        " " + gVehicleDetails.avgSpeed + " " + resources.getString(R.string.lang_kmperhr)

                // A count of exactly 1 takes the singular label, and every other count, 0
                // included, takes the plural.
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

    /**
     * Shows fuel level and tank capacity in litres; both the link and the card open the chart in
     * fuel mode.
     */
    fun showFuelDetails() {
        try {
            val gVehicleDetails = SharedUtilityFunctions.gVehicleDetails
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

    //region Alerts
    fun showAlertDetails() {
        try {
            if (SharedUtilityFunctions.gVehicleDetails != null) {
                // Counts go through toString, so a missing count shows as the text null.
                txt_alert_today.text = (SharedUtilityFunctions.gVehicleDetails?.cnt).toString()
                txt_alert_yest.text =
                    (SharedUtilityFunctions.gVehicleDetails?.yesterDayAlertCount).toString()
            }

            ll_alerts.setOnClickListener(object : View.OnClickListener {
                override fun onClick(viewAlert: View) {
                    btnViewAlert_Click()
                }

            })
        } catch (ex: Exception) {

        }
    }
    //endregion

    //region POI
    fun showPOIDetails() {
        try {
            // Both zone counts go through toString, so missing values show as the text null.
            txt_poi_zones.text = SharedUtilityFunctions.gVehicleDetails?.poiZoneCount.toString()
            txt_fen_poizones.text =
                SharedUtilityFunctions.gVehicleDetails?.fencedPoiZoneCount.toString()
        } catch (ex: Exception) {

        }
    }
    //endregion

    //region Usage
    fun loadVehicleUsge() {
        try {
            // Requests usage with argument 1 and schedules a progress close; the pie chart updates
            // when the usage observer receives the list.
            viewModelVehicleService.getVehicleUsage(1)
            dismissProgress()
        } catch (ex: Exception) {

        }
    }
    //endregion

    //region Odometer

    fun btnOdoUpdateNow_Click() {
        // Without vehicle info, only the offline case does anything, swapping in the no-internet
        // page. With info, the box is prefilled from gOdometer and the panel opened, provided
        // hasPrivilege allows it.
        try {
            restartTimer()
            if (SharedUtilityFunctions.gVehicleDetails == null) {
                if (!GeneralUtil.isNetworkAvailable(this@MapInfoLive)) {
                    val i: Intent = Intent(this, NoInternetPage::class.java)
                    intent = i
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left) // animation
                    return
                }
            } else {
                if (SharedUtilityFunctions.hasPrivilege(
                        MenuTypes.sInfoOdoUpdate,
                        this@MapInfoLive,
                        true
                    )
                ) {
                    // Prefilled from the global, which showOdometerDetails keeps in step with the
                    // latest reading.
                    edtOdo.setText((SharedUtilityFunctions.gOdometer).toString())
                    ll_ododetails.visibility = View.VISIBLE
                }
            }
        } catch (ex: java.lang.Exception) {

        }
    }

    fun btnOdoClose_Click() {
        try {
            ll_ododetails.visibility = View.GONE
            restartTimer()
        } catch (ex: Exception) {

        }
    }

    /**
     * Saves through updateOdoData and restarts the collapse timer, so the panel stays open while
     * the user works.
     */
    fun fabDoneOdo_Click() {
        try {
            updateOdoData()
            restartTimer()
        } catch (ex: Exception) {

        }
    }

    /**
     * Blank input shows an error. Otherwise the trimmed text is sent, and the strOdometer observer
     * copies it into the display only when the reply is 'S'.
     */
    fun updateOdoData() {
        try {


            if (edtOdo.text.isNullOrBlank()) {
                GeneralUtil.ShowAlertDialogOnError(
                    this@MapInfoLive,
                    resources.getString(R.string.lang_dash_enterodomtr),
                    resources.getString(R.string.lang_dash_odomtrupdate),
                    resources.getString(R.string.lang_ok)
                )
            } else {
                showProgress(resources.getString(R.string.lang_update_progress))
                viewModelVehicleService.updateOdometer(edtOdo.text.trim().toString())
                dismissProgress()
            }


        } catch (ex: Exception) {

        }
    }

    /**
     * Caps the entry at one decimal digit and trims integer input above 9999999. Each setText
     * calls this watcher again, so trimming repeats until the text fits. For example, '12345678'
     * with no separator drops back to '1234567', and '123.45' is cut to '123.4'.
     */
    fun edtOdo_TextChanged() {
        try {
            if (edtOdo.text.toString() != "") {
                val previousStr =
                    edtOdo.text.toString()
                val sing = SharedUtilityFunctions.getDecimalSeperatorSymbol(this)
                // compareTo returns 1 only when the entry is strictly greater, so 9999999 itself
                // is kept.
                if (BigDecimal(edtOdo.text.toString())
                        .compareTo(BigDecimal.valueOf((9999999).toLong())) == 1
                ) {
                    if (previousStr.contains(sing)) {
                        val lst: List<String> =
                            edtOdo.text.toString()
                                .split(sing)
                        // Index 1 is the fraction after the device's decimal separator; more than
                        // one digit there removes the last typed character.
                        if (lst.get(1).length > 1) {
                            val str = previousStr
                                .removeRange(previousStr.length - 1, previousStr.length).toString()
                            edtOdo.setText(str)
                            edtOdo.setSelection(edtOdo.getText().length)
                        }
                    } else {
                        val str = previousStr
                            .removeRange(previousStr.length - 1, previousStr.length).toString()
                        edtOdo.setText(str)
                        edtOdo.setSelection(edtOdo.getText().length)
                    }
                } else {
                    if (previousStr.contains(sing)) {
                        val lst: List<String> =
                            edtOdo.text.split(sing)
                        if (lst.get(1).length > 1) {
                            val str = previousStr
                                .removeRange(previousStr.length - 1, previousStr.length).toString()
                            edtOdo.setText(str)
                            edtOdo.setSelection(edtOdo.getText().length)
                        }
                    }
                }
            }
        } catch (ex: Exception) {

        }
    }
    //endregion

    //region Trip and Fuel
    fun btnTripFuel_Click(isfueltrip: String) {
        // The chart panel opens before the data arrives; the mode string decides which list the
        // trip/fuel observer charts.
        try {
            restartTimer()
            ll_trip_fuel_details.visibility = View.VISIBLE
            getTripFuelDetails(isfueltrip)
        } catch (ex: Exception) {

        }
    }

    fun btnCloseTripFuel_Click() {
        try {
            restartTimer()
            ll_trip_fuel_details.visibility = View.GONE
        } catch (ex: Exception) {

        }
    }

    /**
     * isfuelortrip must be set before the request, so the observer picks the matching list and
     * heading.
     */
    fun getTripFuelDetails(isfueltrip: String) {
        try {
            showProgress(resources.getString(R.string.lang_fetching))
            isfuelortrip = isfueltrip
            viewModelVehicleService.getVehicleTripFuel()
            dismissProgress()
        } catch (ex: Exception) {
            dismissProgress()
        }
    }

    /**
     * One bar per item, placed at x equal to its index, with the item name as the axis label.
     * Every bar equal to the maximum gets the app colour and the rest are grey, so values 4, 9, 9
     * give grey, app, app. An empty list produces an empty chart.
     */
    fun createTripFuelChart(objTripFuel: List<KeyValuePair>) {
        try {
            bchartTripFuel.clear()

            val entries: java.util.ArrayList<BarEntry> = java.util.ArrayList<BarEntry>()
            val labels = java.util.ArrayList<String?>()
            var colors: java.util.ArrayList<Int?> = java.util.ArrayList<Int?>()
            // Starting at -1.0 means the first value above -1 becomes the running maximum.
            var sMaxValue: Double = -1.0

            if (objTripFuel.size > 0) {

                //Max Value
                for (iCount2 in 0 until objTripFuel.size) {
                    if (sMaxValue < objTripFuel[iCount2].keyValue) {
                        sMaxValue = objTripFuel[iCount2].keyValue
                    }
                }

                for (iCount in 0 until objTripFuel.size) {
                    entries.add(
                        BarEntry(
                            iCount.toFloat(),
                            objTripFuel[iCount].keyValue.toFloat(),
                            iCount
                        )
                    )
                    labels.add(objTripFuel[iCount].keyName)
                    if (sMaxValue == objTripFuel[iCount].keyValue) {
                        colors.add(ContextCompat.getColor(this, R.color.colorApp))
                    } else {
                        colors.add(ContextCompat.getColor(this, R.color.colorGray))
                    }

                }


            }


            val barDataSet = BarDataSet(entries, "Cells")
            barDataSet.setColors(colors)
            bchartTripFuel.getXAxis()
                .setValueFormatter(IndexAxisValueFormatter(labels)) // set the labels

            val data = BarData(barDataSet)
            // Bars fill 0.9 of each unit-wide slot, leaving a small gap between neighbours.
            data.barWidth = 0.9f // set custom bar width
            bchartTripFuel.setData(data)

            val xAxis = bchartTripFuel.getXAxis()
            xAxis.position = XAxis.XAxisPosition.BOTTOM

            bchartTripFuel.getXAxis().enableGridDashedLine(5f, 5f, 0f)
            bchartTripFuel.getAxisRight().enableGridDashedLine(5f, 5f, 0f)
            bchartTripFuel.getAxisLeft().enableGridDashedLine(5f, 5f, 0f)
            bchartTripFuel.getDescription().setEnabled(false)
            bchartTripFuel.getLegend().setEnabled(false)

            bchartTripFuel.setPinchZoom(true); // enable scaling and dragging
            (bchartTripFuel.getData() as BarData).setDrawValues(false);

            // Fitting the bars pads the x range by half a bar on each side, so the first and last
            // bars are not cut off.
            bchartTripFuel.setFitBars(true);

        } catch (ex: Exception) {

        }
    }
    //endregion

    //region Temperature
    fun fillTemperatureList() {
        // Removes list dividers and requests the readings; the listTemperature observer installs
        // the adapter.
        lvTemp.setDivider(null)

        try {

            viewModelVehicleService.getTemperatureList()

        } catch (ex: Exception) {

        }
    }
    //endregion

    fun setImmobalization() {
        // The card shows only for plan 'Pro' or 'Pro-B' with device support present and not 'N'.
        // The status maps to the next action: empty, 'I_F' or 'M_S' gives 'I'; 'I_S' or 'M_F'
        // gives 'M'; the pending statuses stay pending. An unrecognised status keeps the previous
        // action.
        try {
            var strCurState = ""
            var strbtnText = ""
            var strAction = ""

            if (SharedUtilityFunctions.pname == "Pro" || SharedUtilityFunctions.pname == "Pro-B") {
                if (SharedUtilityFunctions.gVehicleDetails?.device_immobilise_supported != null && SharedUtilityFunctions.gVehicleDetails?.device_immobilise_supported != "N") {
                    if (SharedUtilityFunctions.gVehicleDetails?.immobalizationStatus.isNullOrEmpty()) {
                        action = "I"
                    } else {
                        if (SharedUtilityFunctions.gVehicleDetails?.immobalizationStatus == "I_P") {
                            action = "I_P"
                        } else if (SharedUtilityFunctions.gVehicleDetails?.immobalizationStatus == "I_S") {
                            action = "M"
                        } else if (SharedUtilityFunctions.gVehicleDetails?.immobalizationStatus == "I_F") {
                            action = "I"
                        } else if (SharedUtilityFunctions.gVehicleDetails?.immobalizationStatus == "M_P") {
                            action = "M_P"
                        } else if (SharedUtilityFunctions.gVehicleDetails?.immobalizationStatus == "M_S") {
                            action = "I"
                        } else if (SharedUtilityFunctions.gVehicleDetails?.immobalizationStatus == "M_F") {
                            action = "M"
                        }
                    }
                    // For example, 'I_S' leads here to 'M', showing the immobilized state with a
                    // mobilize button; pending actions hide the button but keep its space.
                    if (action == "I") {
                        strAction = resources.getString(R.string.lang_text_Immobilize)
                        strCurState = resources.getString(R.string.lang_mobilized_txt)
                        txt_immobilise.visibility = View.VISIBLE
                    } else if (action == "M") {
                        strAction = resources.getString(R.string.lang_mobilize_txt)
                        strCurState = resources.getString(R.string.lang_immobilized_txt)
                        txt_immobilise.visibility = View.VISIBLE
                    } else if (action == "M_P") {
                        strCurState = resources.getString(R.string.lang_immobilized_txt)
                        strbtnText = resources.getString(R.string.lang_mobilize_pending)
                        txt_immobilise.visibility = View.INVISIBLE
                    } else if (action == "I_P") {
                        strCurState = resources.getString(R.string.lang_mobilized_txt)
                        strbtnText = resources.getString(R.string.lang_immobilize_pending)
                        txt_immobilise.visibility = View.INVISIBLE
                    }

                    txt_imm_curstatus.text = strCurState
                    txt_immobilise.text = strAction

                    // Settled actions show the last remote time, if one exists, and return.
                    // Pending ones show the pending text with the time stored when the request was
                    // launched.
                    if (strbtnText.isNullOrEmpty()) {
                        if (!SharedUtilityFunctions.gVehicleDetails?.lastRemoteImmobilizeTimeDisplay.isNullOrEmpty()) {
                            txt_time.text =
                                SharedUtilityFunctions.gVehicleDetails?.lastRemoteImmobilizeTimeDisplay
                        }
                        return
                    }
                    txt_time.text = "$strbtnText ${SharedUtilityFunctions.immobilizer_time}"
                } else {
                    ll_immobilize.visibility = View.GONE
                }
            } else {
                ll_immobilize.visibility = View.GONE
            }
            return
        } catch (e: Exception) {
        }
    }

    /**
     * Records every panel transition for setPinLocation and reloads vehicle data when the panel
     * opens after a drag or from collapsed. Taps on the location row and the scroller restart the
     * collapse timer, and a tap on the slider handle toggles the panel.
     */
    fun sliderStateManagement() {
        try {
            mLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
                override fun onPanelSlide(view: View, slideOffset: Float) {
                    // Kept for reference only; the camera logic in this class works from the
                    // recorded panel states.
                    slideoffset = slideOffset
                }

                override fun onPanelStateChanged(
                    panel: View?,
                    previousState: SlidingUpPanelLayout.PanelState?,
                    newState: SlidingUpPanelLayout.PanelState?
                ) {
                    prevState = previousState
                    curState = newState
                    // Three transitions open the panel and trigger a reload: dragged to expanded,
                    // dragged to anchored, and collapsed straight to expanded.
                    if (previousState === SlidingUpPanelLayout.PanelState.DRAGGING && newState === SlidingUpPanelLayout.PanelState.EXPANDED) {
                        reloadVehicleDataMap()
                    } else if (previousState === SlidingUpPanelLayout.PanelState.DRAGGING && newState === SlidingUpPanelLayout.PanelState.ANCHORED) {
                        reloadVehicleDataMap()
                    } else if (previousState === SlidingUpPanelLayout.PanelState.COLLAPSED && newState === SlidingUpPanelLayout.PanelState.EXPANDED) {
                        reloadVehicleDataMap()
                    }
                }
            })

            ll_loc_det.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    restartTimer()
                }
            })

            hsv_vehdet.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    restartTimer()
                }
            })

            // The handle toggles the panel through slider_Click rather than waiting for a drag.
            ll_slider.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    slider_Click()
                }
            })
        } catch (e: Exception) {
        }
    }

    /**
     * Draws a fresh info token and sends the request, then a fresh timer token with a new 3-minute
     * collapse, so any earlier pending refresh or timer is dropped.
     */
    fun reloadVehicleDataMap() {
        try {
            SharedUtilityFunctions.infoloadcount = (100..1000).random()
            refreshData(SharedUtilityFunctions.infoloadcount)
            SharedUtilityFunctions.timercount = (100..1000).random()
            startTimer(SharedUtilityFunctions.timercount)
        } catch (e: Exception) {
        }
    }

    /**
     * Reuses the current global timercount instead of drawing a new token.
     */
    fun PanelExpand() {
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        startTimer(SharedUtilityFunctions.timercount)
    }

    /**
     * Toggles between collapsed and expanded, treating anchored as open; other states such as
     * dragging or hidden are left as they are.
     */
    fun slider_Click() {
        try {
            if (mLayout.getPanelState() === SlidingUpPanelLayout.PanelState.EXPANDED || mLayout.getPanelState() === SlidingUpPanelLayout.PanelState.ANCHORED) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            } else if (mLayout.getPanelState() === SlidingUpPanelLayout.PanelState.COLLAPSED) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Pans so the marker sits above the info panel. It converts the marker to screen pixels, moves
     * down by half the screen height not covered by ll_infolive, and centres the camera there.
     * Example: height 2000 px, panel 800 px, nav bar 100 px and density 3 give (2000-800-100)/2 =
     * 550, so the marker ends 550 px above the centre.
     */
    private fun changeCameraBounds() {
        try {
            if (myVehicle != null) {
                var projection = mMap.projection
                val position = myVehicle?.position?.let { projection.toScreenLocation(it) }
                var extraHt = 0
                val navBarHeight: Int
                // Bar heights come from the platform's public dimension resources, and each is 0
                // when the resource is not found.
                val navBarResourceId =
                    resources.getIdentifier("navigation_bar_height", "dimen", "android")
                navBarHeight = if (navBarResourceId > 0) {
                    resources.getDimensionPixelSize(navBarResourceId)
                } else {
                    0
                }
                val statusBarHeight: Int
                var statusBarResId = resources.getIdentifier("status_bar_height", "dimen", "android")
                statusBarHeight = if (statusBarResId > 0) {
                    resources.getDimensionPixelSize(statusBarResId)
                } else {
                    0
                }
                // Above density 2 the nav bar height is subtracted; otherwise the status bar
                // height is added after halving.
                val srnWidth = resources.displayMetrics.density
                if (srnWidth > 2) {
                    extraHt = (resources.displayMetrics.heightPixels - ll_infolive.height - navBarHeight) / 2
                } else {
                    extraHt = (resources.displayMetrics.heightPixels - ll_infolive.height) / 2 + statusBarHeight
                }

                // Only the y coordinate is shifted, so the marker keeps its horizontal place.
                val newPt = Point(position?.x!!, (position.y + (extraHt)))
                val latlng = projection.fromScreenLocation(newPt)
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latlng), 1000, null);
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Pending actions show a wait message and stop. Otherwise the current time is stored for the
     * pending label, and the confirmation screen opens with the action; its result comes back
     * through resultLauncher, which sends the command.
     */
    fun btnImmobilise_Click() {
        try {
            restartTimer()
            if (GeneralUtil.isNetworkAvailable(this@MapInfoLive)) {
                // An empty action, for example before setImmobalization has run, does nothing.
                if (!action.isNullOrEmpty()) {
                    if (action == "I_P") {
                        GeneralUtil.ShowAlertDialogOnError(
                            this@MapInfoLive,
                            resources.getString(R.string.app_name),
                            resources.getString(R.string.lang_immob_pending),
                            resources.getString(R.string.lang_ok)
                        )
                        return
                    } else if (action == "M_P") {
                        GeneralUtil.ShowAlertDialogOnError(
                            this@MapInfoLive,
                            resources.getString(R.string.app_name),
                            resources.getString(R.string.lang_mob_pending),
                            resources.getString(R.string.lang_ok)
                        )
                        return
                    }
                    ispip = false
                    // Stored globally so setImmobalization can append it to the pending text on
                    // later refreshes.
                    SharedUtilityFunctions.immobilizer_time =
                        SharedUtilityFunctions.dateFomat_Slash.format(Date())
                    intent = Intent(this@MapInfoLive, ImmobilizeConfirm::class.java)
                    intent.putExtra("EXTRA_IMM_ACTION", action)
                    intent.putExtra(
                        "EXTRA_VEH_NAME",
                        SharedUtilityFunctions.gCurrentVehicle?.vehicleName
                    )
                    resultLauncher.launch(intent)
                }
            } else {
                intent = Intent(this@MapInfoLive, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Reached from the result launcher after confirmation with 'I'; the mapimMobilise observer
     * then shows the pending state.
     */
    fun imMobiliseVehicle() {
        try {
            showProgress(resources.getString(R.string.lang_fetching))
            viewModelVehicleService.imMobiliseVehicle()
            dismissProgress()
        } catch (e: Exception) {
            dismissProgress()
        }
    }

    /**
     * Reached from the result launcher after confirmation with 'M'; the mapmobilise observer then
     * shows the pending state.
     */
    fun mobiliseVehicle() {
        try {
            showProgress(resources.getString(R.string.lang_fetching))
            viewModelVehicleService.mobiliseVehicle()
            dismissProgress()
        } catch (e: Exception) {
            dismissProgress()
        }
    }

    // Live map info screen: button handlers, permission and picture-in-picture handling,
    // lifecycle overrides and the vehicle data reset.
    fun btnViewAlert_Click() {
        try {
            restartTimer()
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
            // toString turns a missing id or name into the text null.
            alertCurrentVehicleId = gVehicleDetails?.vehicle_id.toString()
            alertCurrentVehicleName = gVehicleDetails?.vehicleName.toString()
            if (hasPrivilege(MenuTypes.mAlerts, this,true)) {
                ispip = false
                intent = Intent(this, Alerts::class.java)
                intent.putExtra("EXTRA_ORIGIN", "INFOVIEW")
                resultLauncher.launch(intent)
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Opens the fence list only with the privilege, marking both the origin and the EXTRA_GP extra
     * as INFOVIEW.
     */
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
    /**
     * Only a denial, or an empty result as from a cancelled prompt, allows picture-in-picture
     * again. On grant, ispip stays false and nothing is dialled here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ispip = true
        }

    }



    /**
     * History opens only with the privilege; without it, the call falls through to the default
     * item handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {
                R.id.menu_mapview_hist -> {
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


    /**
     * Clears the shared locator, then replaces this screen with the vehicle list.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        gVehicleLocator=null
        intent = Intent(this, VehicleList::class.java)
        intent.putExtra("EXTRA_ORIGIN", "INFOVIEW")
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }




    /**
     * Offline, it leaves for the no-internet page. Otherwise it sends the info request only when
     * loadCount still equals the global infoloadcount, and records that token in loadCountRefresh.
     */
    fun refreshData(loadCount:Int) {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                return
            }
            if (loadCount == infoloadcount) {
                loadCountRefresh= loadCount
                viewModelVehicleService.getVehicleInfoLiteNew()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The location request follows the network check in either case, and the locator observer
     * handles the reply.
     */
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



    /**
     * Like resetControls, but it also zeroes every odometer digit and clears the trip start and
     * fence labels; it leaves panel visibility alone.
     */
    fun clearValues() {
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
    /**
     * Without vehicle info it only checks the network; with info and the privilege it opens the
     * usage screen through resultLauncher.
     */
    fun btnUsages_Click() {
        try {
            restartTimer()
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
    /**
     * Requests a 5:7 portrait window. When onCreate created no builder, the safe calls do nothing
     * and the screen stays full size.
     */
    private fun pictureInPictureMode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val aspectRatio = Rational(5, 7)
                pictureInPictureParamsBuilder?.setAspectRatio(aspectRatio)?.build()
                pictureInPictureParamsBuilder?.build()?.let { enterPictureInPictureMode(it) }
            }
        } catch (e: Exception) {
        }
    }
    /**
     * On API 24 and 25, ispip passes but pictureInPictureMode needs API 26, so nothing happens
     * there; below API 24 the screen simply finishes.
     */
    override fun onUserLeaveHint() { // called when the user is leaving the activity
        super.onUserLeaveHint()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // >= android 7.0 nougat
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
    /**
     * Entering picture-in-picture hides the panel and toolbar; leaving shows the toolbar again and
     * reopens the panel 500 ms later. The flag is also copied into the shared inPipMode.
     */
    public override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        try {
            isInPipMode = isInPictureInPictureMode
            SharedUtilityFunctions.inPipMode = isInPipMode
            if (isInPictureInPictureMode) {
                mLayout.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
                toolbar.visibility = View.GONE
                dialog.dismiss()
            } else {
                toolbar.visibility = View.VISIBLE
                handler.postDelayed({
                    mLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                    dialog.dismiss()
                }, 500)
            }
        } catch (e: Exception) {
        }
    }
    override fun onDestroy() {
        // The location polls, marker frames and delayed dismisses end with the screen.
        handler.removeCallbacksAndMessages(null)
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
    }
    /**
     * Stopping while in picture-in-picture, for example when the floating window is dismissed,
     * finishes this screen.
     */
    override fun onStop() {
        super.onStop()
        if (isInPipMode) {
            finish()
        }
    }




    /**
     * The same save-POI path as the long-press menu, started from the panel's link.
     */
    fun btnSaveAsPOI_Click() {
        try{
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

    // MapInfoLive activity: applies the language settings to the base context and resources,
    // and routes startup to the no-internet, launcher or login screen.
    private fun updateResources(context: Context): Context {
        val locale = Locale(
            SharedUtilityFunctions.lang ?: "en",
            SharedUtilityFunctions.langCountryCode
        )
        // Changes the process-wide default locale as well, and returns a context whose
        // configuration carries it, so resources resolve in that language.
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * Runs before onCreate. A stored language wins. Otherwise the device language is kept when it
     * is ar, fr, es or zh, and en with GB is used for anything else; that choice is then saved for
     * the next launch.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            val sharedpreferences: SharedPreferences =
                it.getSharedPreferences(ConstantValues.PREF_LANG, ConstantValues.PRIVATE_MODE)
            val lang = sharedpreferences.getString("lang", "")
            val countryCode = sharedpreferences.getString("countrycode", "")
            // Only the language is checked; a stored language with an empty country code is used
            // as it is.
            if (lang != "") {
                SharedUtilityFunctions.lang = lang
                SharedUtilityFunctions.langCountryCode = countryCode
            } else {

                val defaultLanguage = Locale.getDefault().language
                val defaultCountry = Locale.getDefault().country
                val sharedPreferencesEditor = sharedpreferences.edit()
                when (defaultLanguage) {
                    "ar" -> {
                        SharedUtilityFunctions.lang = defaultLanguage
                        SharedUtilityFunctions.langCountryCode = defaultCountry
                    }

                    "fr" -> {
                        SharedUtilityFunctions.lang = defaultLanguage
                        SharedUtilityFunctions.langCountryCode = defaultCountry
                    }

                    "es" -> {
                        SharedUtilityFunctions.lang = defaultLanguage
                        SharedUtilityFunctions.langCountryCode = defaultCountry
                    }

                    "zh" -> {
                        SharedUtilityFunctions.lang = defaultLanguage
                        SharedUtilityFunctions.langCountryCode = defaultCountry
                    }

                    else -> {
                        // Set default language to English
                        SharedUtilityFunctions.lang = "en"
                        SharedUtilityFunctions.langCountryCode = "GB"
                    }
                }
                sharedPreferencesEditor.putString("lang", SharedUtilityFunctions.lang)
                sharedPreferencesEditor.putString(
                    "countrycode",
                    SharedUtilityFunctions.langCountryCode
                )
                sharedPreferencesEditor.apply()
            }
        }
        // A null base context is passed through unchanged.
        super.attachBaseContext(newBase?.let { updateResources(it) })

    }

    /**
     * Used when no private token exists. Offline goes to the no-internet page. Saved user info in
     * the form 'name~password' goes to Launcher with both parts and the organisation code. Any
     * other saved form is wiped and the login screen opens. With nothing saved, the language is
     * defaulted and login opens after one second.
     */
    fun startScreens() {

        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                startActivity(intent)
                finish()
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            } else {
                val sharedpreferences: SharedPreferences =
                    this.getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val sharedpreferencesForLang: SharedPreferences =
                    this.getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                val lang = sharedpreferencesForLang.getString("lang", "")
                SharedUtilityFunctions.lang = lang
                SharedUtilityFunctions.langCountryCode =
                    sharedpreferencesForLang.getString(
                        "countrycode",
                        "GB"
                    )

                val userInfo = sharedpreferences.getString(
                    "userinfo",
                    ""
                )
                val orgcode = sharedpreferences.getString(
                    "accorg", ""
                )
                if (!userInfo.isNullOrEmpty()) {
                    // Exactly two parts are needed: 'u~p' splits into 2, while a value with two
                    // '~' splits into 3 and counts as invalid.
                    val userInfoCheck = userInfo.split("~").toTypedArray()
                    if (userInfoCheck.size == 2) {
                        intent = Intent(this, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", userInfoCheck[0])
                        intent.putExtra("EXTRA_PASSWORD", userInfoCheck[1])
                        intent.putExtra("EXTRA_ORG_CODE", orgcode)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    } else {
                        // The malformed entry is overwritten with an empty string, so the next
                        // start takes the nothing-saved path.
                        val sharedPreferencesEditor = sharedpreferences.edit()
                        sharedPreferencesEditor.putString(
                            "userinfo",
                            ""
                        )
                        sharedPreferencesEditor.apply()
                        sharedPreferencesEditor.commit()
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }
                } else {
                    // Only the language is defaulted here, with no country code; attachBaseContext
                    // fills the country on the next start.
                    if (lang.isNullOrEmpty()) {
                        val sharedPreferencesEditor = sharedpreferencesForLang.edit()
                        val defaultLanguage = Locale.getDefault().language
                        when (defaultLanguage) {
                            "ar" -> {
                                // Set Arabic translations
                                sharedPreferencesEditor.putString("lang", defaultLanguage)
                                sharedPreferencesEditor.apply()
                                sharedPreferencesEditor.commit()
                                SharedUtilityFunctions.lang = defaultLanguage
                            }

                            "fr" -> {
                                // Set French translations
                                sharedPreferencesEditor.putString("lang", defaultLanguage)
                                sharedPreferencesEditor.apply()
                                sharedPreferencesEditor.commit()
                                SharedUtilityFunctions.lang = defaultLanguage
                            }

                            "es" -> {
                                // Set Spanish translations
                                sharedPreferencesEditor.putString("lang", defaultLanguage)
                                sharedPreferencesEditor.apply()
                                sharedPreferencesEditor.commit()
                                SharedUtilityFunctions.lang = defaultLanguage
                            }

                            "zh" -> {
                                // Set Chinese translations
                                sharedPreferencesEditor.putString("lang", defaultLanguage)
                                sharedPreferencesEditor.apply()
                                sharedPreferencesEditor.commit()
                                SharedUtilityFunctions.lang = defaultLanguage
                            }

                            else -> {
                                // Set default language to English
                                sharedPreferencesEditor.putString("lang", "en")
                                sharedPreferencesEditor.apply()
                                sharedPreferencesEditor.commit()
                                SharedUtilityFunctions.lang = "en"
                            }
                        }
                    }
                    // The login screen opens after 1000 ms through the main-looper handler, which
                    // onDestroy clears.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }, 1000)
                }

            }

        } catch (e: Exception) {

        }
    }


}
