/*
 * Shows one vehicle's trip history for a chosen time window on a Google map, lists the trips in a
 * sliding panel, and replays the route point by point. Once onCreate has bound the views and
 * observers, onMapReady either reuses the cached SharedUtilityFunctions.tracklist or works out
 * from and to and asks VehicleService for trips, and the answers come back through LiveData
 * observers. showInMapview draws each trip as clickable two-point polylines, each tagged with a
 * Holder of its location, so lstPolyLines order is playback order. Playback runs on the
 * main-thread handler: beginPlay moves myVehicle one segment per tick while isOnPlay holds, and
 * Pause, a polyline click or onDestroy stops it.
 */
package com.map.avlview.screens

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.SphericalUtil
import com.google.maps.android.ui.IconGenerator
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.TrackListMob
import com.map.avlview.model.VehicleLocator
import com.map.avlview.model.VehicleLocatorMobileLite
import com.map.avlview.modeladapter.TripHistoryListAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.utils.Holder
import com.map.avlview.viewModel.VehicleService
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class TripHistoryList : AppCompatActivity() , OnMapReadyCallback
{
    // Map handle from onMapReady; being lateinit, any use before then throws, and the callers'
    // catch blocks print or swallow that.
    lateinit var mMap:GoogleMap
    private val viewModelVehicleService: VehicleService by viewModels()

    lateinit var toolbar: Toolbar
    lateinit var  mLayout:SlidingUpPanelLayout
    lateinit var  map_track: ViewGroup
    lateinit var  map_bottom: LinearLayout
    lateinit var  ll_tripdetails: LinearLayout
    lateinit var txt_frmto_date_map: TextView
    lateinit var txt_driverName: TextView
    lateinit var txt_ibutton: TextView
    lateinit var txt_location: TextView
    lateinit var txt_vehStatus: TextView
    lateinit var txt_vehSpeed: TextView
    lateinit var txt_ododec: TextView
    lateinit var txt_odo0: TextView
    lateinit var txt_odo1: TextView
    lateinit var txt_odo2: TextView
    lateinit var txt_odo3: TextView
    lateinit var txt_odo4: TextView
    lateinit var txt_odo5: TextView
    lateinit var txt_odo7: TextView
    lateinit var txt_odo6: TextView
    lateinit var ll_odo5: LinearLayout
    lateinit var ll_odo6: LinearLayout
    lateinit var ll_odo7: LinearLayout
    lateinit var ll_odo_reading_hist: LinearLayout
    lateinit var txt_frmto_time_map: TextView
    lateinit var txt_tot_distance_map: TextView
    lateinit var txt_tot_duration_map:TextView
    lateinit var txt_title_plateno: TextView
    lateinit var txtvehiclename: TextView
    lateinit var img_location: ImageView
    lateinit var ll_play: LinearLayout
    lateinit var ll_pause: LinearLayout
    lateinit var fab_info: FloatingActionButton
    lateinit var fabCalender: FloatingActionButton
    lateinit var img_marker: ImageView
    lateinit var ll_markerview: LinearLayout
    lateinit var img_close: ImageView
    lateinit var lv_triphistory: ListView
    lateinit var ll_trip_list: LinearLayout
    lateinit var ll_list_parent: LinearLayout
    lateinit var view: View

    // Day the window's dates are built on; it starts as hist_dt and becomes yesterday for the "Y"
    // option.
    var dtHistory: Date?=null
    // Main-looper handler that runs every delayed step here: playback ticks, marker animation
    // frames, the delayed icon update, map drawing and progress dismissal. onDestroy empties it.
    val handler: Handler = Handler(Looper.getMainLooper())
    var navPos: MutableList<LatLng> = ArrayList()
    // The one marker that stands for the vehicle during pin placement, polyline clicks and
    // playback. It is set to null before clearMap so the next setPinLocationData adds a fresh
    // marker instead of moving one the map has already dropped.
    var myVehicle:Marker?=null
    var lstVehicleLocators:MutableList<VehicleLocator> = ArrayList()
    // Set by setVehicleImage to "Y" for a park-fenced point, to "N" for ignition off outside a
    // fence, and to "X" otherwise.
    var isParkEnabled: String? = ""
    // Status of the point beginPlay last handled; setVehicleImage reads it to show green instead
    // of blue right after an "M" status.
    var pre_status: String = ""
    // True only while playback runs; beginPlay checks it on every tick, so clearing it stops the
    // loop at the next tick.
    var isOnPlay: Boolean = false

    // Time parts of the window. getFromToDateTime overwrites them for the T, Y, 1, 2 and 4
    // options, and any other option except C builds from and to with these defaults.
    var tempDate: String = ""
    var fromtme: String = "00:00:00"
    var totme: String = "23:59:50"

    // Window bounds sent to getVehicleTripHistory. getFromToDateTime builds them, or they keep the
    // EXTRA_FROM and EXTRA_TO extras when hist_opt is "C".
    var from: String =""
    var to: String =""
    // Last panel states seen by the listener in sliderStateManagement.
    var curState: SlidingUpPanelLayout.PanelState? = null
    var prevState:SlidingUpPanelLayout.PanelState? =null
    // Every drawn segment in drawing order, across all trips; playback, the start and end markers
    // and the first pin position all read it by index.
    lateinit var lstPolyLines: MutableList<Polyline>

    // Colour of the trip being drawn; showInMapview sets it before each getHistoryLocation call,
    // and every segment of that call is painted with it.
    var curColor:String = ""
    // Point that a trip's first segment starts from when drawing begins at index 0; (0.0, 0.0)
    // counts as unset.
    var _lastloc:LatLng = LatLng(0.0, 0.0)
    // Collects both points of every segment drawn, across all trips, for the overview camera.
    var builder_new = LatLngBounds.Builder()

    // Vehicle history
    var tracklist: List<TrackListMob>? = null
    // Built in showInListView from tracklist; it stays null when tracklist is null.
    var adapter: TripHistoryListAdapter? = null
    // Latest slide offset reported by the panel listener.
    var slideoffset: Float = 1f
    // Progress dialog from the latest showProgress call; dismissProgress and onDestroy close it.
    lateinit var dialog: AlertDialog
    // Running count of drawn segments, stamped into each tagged location. It grows in step with
    // lstPolyLines, so a location's index is its polyline's position there.
    var index: Int = 0
    // Position in lstPolyLines of the next segment to play. 0 means playback starts fresh, and a
    // polyline click sets it to the tapped segment.
    var playCounter:Int=0
    // The queued playback tick; Play drops it before starting the loop again.
    val playTick = Runnable { beginPlay() }
    // Marker background colour string chosen by setVehicleImage and read right after by
    // setCustomMarker.
    var strColor: String? = null

    // Views and observers are set up first because the map callback and the observers use them.
    // With an empty pvtToken, startScreens routes to Launcher or LoginUserName instead of loading
    // the map.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        SharedUtilityFunctions.setLayOutDirection(this)
        setContentView(R.layout.activity_trip_history_list)
        try
        {
            initControls()
            initObserve()
            if(SharedUtilityFunctions.pvtToken!=""){
                initValues()
                initMapFragment()
            }else{
                startScreens()
            }
        }catch (ex:Exception)
        {
            println("Exception occurred onCreate: ${ex}")
        }
    }

    // Binds every view and click handler. lstPolyLines is created here, so this must run before
    // onMapReady or setPinLocationData reads it; an exception only prints and leaves the later
    // lateinit fields unset.
    fun initControls(){
        try {
            toolbar= findViewById(R.id.toolbarMapView)
            toolbar.setTitleTextColor(Color.BLACK) // Set toolbar title color
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.title = ""
            toolbar.subtitle = "" // Set toolbar subtitle

            // Set click listener for navigation button
            toolbar.setNavigationOnClickListener {
                toolbar_NavigationClick()
            }

            mLayout = findViewById(R.id.sliding_layout)
            map_track = findViewById(R.id.map_track) as ViewGroup
            map_bottom = findViewById(R.id.map_bottom)
            ll_play = findViewById(R.id.ll_play)
            ll_pause = findViewById(R.id.ll_pause)
            ll_tripdetails = findViewById(R.id.ll_tripdetails)

            txtvehiclename = findViewById(R.id.txtvehiclename)
            txt_frmto_date_map = findViewById(R.id.txt_frmto_date_map)
            txt_driverName = findViewById(R.id.txt_driverName)
            txt_ibutton = findViewById(R.id.txt_ibutton)
            txt_location = findViewById(R.id.txt_location)
            txt_vehStatus = findViewById(R.id.txt_vehStatus)
            txt_vehSpeed = findViewById(R.id.txt_vehSpeed)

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
            ll_odo_reading_hist = findViewById(R.id.ll_odo_reading_hist)
            txt_frmto_time_map = findViewById(R.id.txt_frmto_time_map)
            txt_tot_distance_map = findViewById(R.id.txt_tot_distance_map)
            txt_tot_duration_map = findViewById(R.id.txt_tot_duration_map)
            txt_title_plateno = findViewById(R.id.txt_title_plateno)
            img_close = findViewById(R.id.img_close)
            img_location = findViewById(R.id.img_location)
            fabCalender = findViewById(R.id.fabCalender)
            fab_info = findViewById(R.id.fab_info)
            lv_triphistory = findViewById(R.id.lv_triphistory)
            ll_trip_list = findViewById(R.id.ll_trip_list)
            ll_list_parent = findViewById(R.id.ll_list_parent)
            lstPolyLines = arrayListOf()

            lv_triphistory.setDivider(null)
            ll_play.setOnClickListener {
                btnPlay_Click()
            }
            ll_pause.setOnClickListener {
                btnPause_Click()
            }
            fab_info.setOnClickListener {
                btnInfo_Click()
            }
            img_close.setOnClickListener {
                btnClose_Click()
            }
            lv_triphistory.setOnItemClickListener { parent, view, position, id ->
                triphistoryList_ItemClick(position)
            }
            fabCalender.setOnClickListener {
                btnCalender_Click()
            }
        } catch (ex: Exception) {
            println("Exception occurred: ${ex}")
        }
    }

    // Each non-null locator is cached in gVehicleLocator and then placed on the map, so later
    // setPinLocation calls reuse it instead of asking again. Trip lists go to
    // TripHistoryListObserver.
    fun initObserve(){
        viewModelVehicleService.vehicleLocator.observe(this, Observer { items ->
            if (items != null) {
                SharedUtilityFunctions.gVehicleLocator = items
                setPinLocationData(items)
            }
        })
        viewModelVehicleService.listTrackListMob.observe(this, TripHistoryListObserver(this))
    }

    // Leaves for VehicleList with the origin tagged as HISTORY; finish runs first, but
    // startActivity still launches from the finishing activity.
    private fun toolbar_NavigationClick() {
        intent = Intent(this, VehicleList::class.java)
        intent.putExtra("EXTRA_ORIGIN", "HISTORY")
        finish()
        startActivity(intent)
    }

    // The history item is hidden and only the live item is offered.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_mapview, menu)

        menu.findItem(R.id.menu_mapview_hist).setVisible(false)
        menu.findItem(R.id.menu_mapview_live).setVisible(true)
        return true
    }

    // The live item replaces this screen with VehicleInfoInit; any other item goes to the default
    // handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        /**menu item action */
        try {
            if (item.itemId == R.id.menu_mapview_live) {
                intent = Intent(this, VehicleInfoInit::class.java)
                finish()
                startActivity(intent)
                return true
            }
        } catch (ex: Exception) {
            println("Exception occurred: ${ex}")
        }
        return super.onOptionsItemSelected(item)
    }

    // Blanks the detail panel and sets every odometer digit to "0" so no old values show before
    // the first played point. A missing extra becomes the text "null", because a null in a string
    // template prints that way. getFromToDateTime overwrites from and to unless hist_opt is "C".
    fun initValues(){
        try {
            txt_driverName.setText("")
            txt_ibutton.setText("")
            txt_location.setText("")
            txt_vehStatus.setText("")
            txt_vehSpeed.setText("")
            txt_ododec.setText("0")
            txt_odo0.setText("0")
            txt_odo1.setText("0")
            txt_odo2.setText("0")
            txt_odo3.setText("0")
            txt_odo4.setText("0")
            txt_odo5.setText("0")
            txt_odo6.setText("0")
            txt_odo7.setText("0")
            txtvehiclename.setText("")
            txt_frmto_date_map.setText("")
            txt_title_plateno.setText("")
            txt_frmto_time_map.setText("")
            txt_tot_distance_map.setText("")
            txt_tot_duration_map.setText("")
            fab_info.visibility = View.GONE

            txtvehiclename.text = SharedUtilityFunctions.gCurrentVehicle?.vehicleName
            txt_title_plateno.text = SharedUtilityFunctions.gCurrentVehicle?.plateNumber
            val intent = intent
            val extras = intent.extras
            if (extras != null) {
                from = "${extras["EXTRA_FROM"]}"
                to = "${extras["EXTRA_TO"]}"
                tempDate = "${extras["EXTRA_DATE"]}"
            }
            ll_tripdetails.visibility = View.GONE
        } catch (ex: Exception) {
            println("Exception occurred: ${ex}")
        }
    }

    // getMapAsync calls onMapReady on this activity once the map exists; a missing fragment, or
    // one of another type, throws in the cast and the exception is only printed.
    fun initMapFragment() {
        try {
            val fragment = supportFragmentManager.findFragmentById(R.id.map_track) as SupportMapFragment
            fragment.getMapAsync(this)
        } catch (ex: Exception) {
            println("Exception occurred initMapFragment: ${ex}")
        }
    }

    // A set hist_opt_close means a trip list is already cached. That list is redrawn without a
    // request, and the flag is cleared so the next visit fetches again. Otherwise the window is
    // worked out and a fresh request is sent.
    override fun onMapReady(googleMap: GoogleMap)
    {
        try {
            mMap=googleMap
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)

            val uiSettings: UiSettings = mMap.getUiSettings()
            uiSettings.isZoomControlsEnabled = false
            if(SharedUtilityFunctions.hist_opt_close) {
                fillPrevList()
                SharedUtilityFunctions.hist_opt_close=false
            }else {
                getFromToDateTime()
                fillTripHistoryList()
            }
        }catch (ex:Exception)
        {
            println("Exception occurred onMapReady:  ${ex}")
        }
    }

    // mMap.clear removes every marker and polyline from the map, including myVehicle, which is why
    // callers set myVehicle to null first.
    fun clearMap() {
        try {
            mMap.clear()
            navPos.clear()
            lstVehicleLocators.clear()
        } catch (ex: Exception) {
            println("Exception occurred: ${ex}")
        }
    }

    // Without a network the screen is swapped for NoInternetPage. Otherwise a cached locator is
    // drawn at once; with none, the request's result reaches setPinLocationData through the
    // observer.
    fun setPinLocation() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this))
            {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
            }
            else {
                if (SharedUtilityFunctions.gVehicleLocator != null) {
                    setPinLocationData(SharedUtilityFunctions.gVehicleLocator!!)
                } else {
                    viewModelVehicleService.getVehicleLoc()
                }
            }
        } catch (ex: Exception) {
            println("Exception occurred setPinLocation: ${ex}")
        }
    }

    // Adds the vehicle marker if there is none, or else relabels and moves it, and makes sure it
    // is visible. When segments exist, the pin moves again to the first segment's location, so the
    // history view starts at the trip start rather than at the locator's position.
    fun setPinLocationData(_loc:VehicleLocator) {
        try {
            if(myVehicle==null) {
                myVehicle = mMap.addMarker(MarkerOptions().position(LatLng(_loc.latitude, _loc.longitude))
                    .flat(true)
                )
                myVehicle?.setTitle(SharedUtilityFunctions.gCurrentVehicle?.vehicleName)
                myVehicle?.setSnippet(SharedUtilityFunctions.gCurrentVehicle?.plateNumber)
            }
            else{
                myVehicle!!.setTitle(SharedUtilityFunctions.gCurrentVehicle?.vehicleName)
                myVehicle?.setSnippet(SharedUtilityFunctions.gCurrentVehicle?.plateNumber)
                myVehicle!!.setPosition(LatLng(_loc.latitude, _loc.longitude))
            }
            if(myVehicle!=null && !myVehicle!!.isVisible() )
                myVehicle?.setVisible(true)

            if (lstPolyLines.size > 0) {
                val polyLine = lstPolyLines[0]
                val holder = Holder(polyLine.tag)
                // the polyline tag is itself a Holder wrapping the location
                val vehObj = (holder.value as Holder<VehicleLocatorMobileLite>).value
                myVehicle?.setPosition(LatLng(vehObj.lat, vehObj.lon))

                // The custom icon is applied two seconds later on the handler; onDestroy drops
                // this step if the screen closes first.
                handler.postDelayed(Runnable{
                    val iconFactory = IconGenerator(this)
                    iconFactory.setBackground(null)
                    val  view = setCustomMarker(vehObj, false)
                    iconFactory.setContentView(view)
                    myVehicle?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                    myVehicle?.setZIndex(1000f)
                    myVehicle?.setAnchor(0.5f, 0.5f)
                }, 2000)

            }
        } catch (ex: Exception) {
            println("Exception occurred: ${ex}")
        }
    }

    // Has two outputs. img_location gets a background from status, speed, park fence and ignition,
    // checked in that order, and strColor is chosen from _status alone. The return value is the id
    // of a drawable named after the current vehicle type, or 0 if an exception cuts it short.
    fun setVehicleImage(d: Double, _status:String, _speed: Double, _parkfence: String, igOn:String):Int
    {
        var image_res_id:Int=0
        // Red is the default if anything below throws before strColor is set again.
        strColor=resources.getString(R.string.colorTransRed)
        try{
            isParkEnabled="X"
            if (_status=="Y") {
                img_location.setBackgroundResource(R.drawable.ic_maps_gray)

            } else if (_speed> 5) {
                img_location.setBackgroundResource(R.drawable.ic_maps_green)
            } else if (_parkfence == "Y") {
                isParkEnabled="Y"
                if (igOn.equals("Y")) {
                    img_location.setBackgroundResource(R.drawable.ic_maps_blue)
                } else {
                    img_location.setBackgroundResource(R.drawable.ic_maps_red)
                }
            } else {
                val strEng = igOn.equals("Y")
                if(strEng) {
                    img_location.setBackgroundResource(R.drawable.ic_maps_blue)
                } else {
                    isParkEnabled="N"
                    img_location.setBackgroundResource(R.drawable.ic_maps_red)
                }
            }
            var strColor_1: String = ""
            if(_status=="S") {
                strColor_1 = "red"
                strColor=resources.getString(R.string.colorTransRed)
            } else if(_status=="M") {
                strColor_1 = "green"
                strColor=resources.getString(R.string.colorTransGreen)
            }else if(_status=="I") {
                strColor = resources.getString(R.string.colorTransBlue)
                strColor_1 = "blue"
            } else {
                strColor_1 = "grey"
                strColor= resources.getString(R.string.colorTransGray)
            }
            // A blue colour right after an "M" status is shown as green instead. For example,
            // pre_status "M" with _status "I" gives colorTransGreen.
            if(pre_status=="M" && strColor_1=="blue")
                strColor = resources.getString(R.string.colorTransGreen)

            // Example: vehicleType "Pick-Up Truck" becomes "pick-up_truck", then
            // "pick-up_truck_vehicle", and the hyphen swap below looks up "pick_up_truck_vehicle".
            // A null type yields "null_vehicle", since a null in a template prints as "null".
            val vehIcon=SharedUtilityFunctions.gCurrentVehicle?.vehicleType?.replace(" ","_")?.lowercase(Locale.getDefault())
            val drawableResourceName = "${vehIcon}_vehicle" // drawable resource named "<vehicle type>_vehicle"
            val resourceId = resources.getIdentifier(drawableResourceName.replace("-", "_"), "drawable", packageName)
            // getIdentifier returns 0 when no such drawable exists, so the generic arrow drawable
            // is used.
            if (resourceId != 0)
            {
                image_res_id=resourceId
            }
            else
                image_res_id=resources.getIdentifier("arrow_vehicle", "drawable", packageName)
        }catch (e:Exception)
        {}
        return image_res_id
    }

    // Builds the view that IconGenerator turns into the vehicle marker bitmap. isStatus picks the
    // field that drives the colour: status in the animation frames, disConnected for the other
    // callers. setVehicleImage must run before the background is painted, because it sets
    // strColor. Inflating with map_track only supplies layout params, so the view is not attached.
    // If the layout background is not a GradientDrawable, the exception is swallowed and the plain
    // view is returned.
    fun setCustomMarker(vehObj: VehicleLocatorMobileLite, isStatus: Boolean):View
    {
        val layoutInflater = LayoutInflater.from(this)
        val view = layoutInflater.inflate(R.layout.marker_livehist_layout, map_track, false)
        try {
            val ll_markerview: LinearLayout = view.findViewById(R.id.ll_markerview)
            val img_marker: ImageView = view.findViewById(R.id.img_marker)

            var image_res_id = setVehicleImage(vehObj.ang.toDouble(), if (isStatus) vehObj!!.status else vehObj!!.disConnected,vehObj!!.spd,vehObj!!.parkfence,vehObj!!.igOn)

            var backgroundShape: GradientDrawable = ll_markerview.background as GradientDrawable
            backgroundShape.setColor(Color.parseColor(strColor))
            img_marker.setImageResource(image_res_id)

            // The ang value is used as degrees, which View.setRotation expects.
            img_marker.setRotation(vehObj!!.ang.toFloat())
        } catch (e: Exception) { }

        return view
    }

    // Produces fromtme and totme in display form, their upper-case copies in frmtme_disp and
    // totme_disp for the header, and from and to as database date-times. Any exception is
    // swallowed and leaves the earlier values in place.
    private fun getFromToDateTime() {
        try {
            dtHistory = SharedUtilityFunctions.hist_dt
            tempDate =  SharedUtilityFunctions.dateFomat_Slash.format(SharedUtilityFunctions.hist_dt)

            // hist_opt selects the window. "T" is today from midnight to now, and "Y" is the whole
            // of yesterday. "1", "2" or "4" is the last that many hours up to now, starting the day
            // before when they reach back past midnight. "C" keeps from and to as read from the
            // intent extras.
            if(SharedUtilityFunctions.hist_opt=="T") {

                // The if below is not joined to this one, but "T" matches none of its branches, so
                // these today values stand.
                fromtme = "12:00 AM"
                totme = SharedUtilityFunctions.timeDispalyFomat.format(Date())

            }
            if (SharedUtilityFunctions.hist_opt == "Y") {
                fromtme = "12:00 AM"
                totme = "11:59 PM"

                // Only the date moves back a day; tempDate above was already formatted from
                // hist_dt.
                dtHistory = SharedUtilityFunctions.addDay(Date(), -1)
            }else if (SharedUtilityFunctions.hist_opt == "1" || SharedUtilityFunctions.hist_opt  =="2" || SharedUtilityFunctions.hist_opt == "4") {
                // hist_opt is one of "1", "2" or "4" here, so toInt cannot fail.
                var intHrs: Int = SharedUtilityFunctions.hist_opt.toInt()
                fromtme = SharedUtilityFunctions.timeDispalyFomat.format(SharedUtilityFunctions.addHours(Date(), -intHrs))
                totme = SharedUtilityFunctions.timeDispalyFomat.format(Date())

            }

            if(SharedUtilityFunctions.hist_opt!="C") {
                SharedUtilityFunctions.frmtme_disp = fromtme.uppercase(Locale.getDefault())
                SharedUtilityFunctions.totme_disp = totme.uppercase(Locale.getDefault())
                // The from date is dtHistory shifted back by the option's hours (0 for "T", "Y"
                // and any non-number), so a window that starts before midnight gets the earlier
                // date. The to date always uses dtHistory itself.
                from = SharedUtilityFunctions.getDBDateTime(SharedUtilityFunctions.addHours(dtHistory, -(SharedUtilityFunctions.hist_opt.toIntOrNull() ?: 0)), fromtme)
                to = SharedUtilityFunctions.getDBDateTime(dtHistory, totme)
            }

        } catch (e: Exception) {        }
    }

    // Each call replaces dialog with a new one; dismissProgress closes whichever dialog is held at
    // that moment.
    fun showProgress(msg: String)
    {
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }

    // Closes the dialog two seconds later rather than at once; onDestroy clears the pending close
    // and dismisses directly.
    internal fun dismissProgress()
    {
        handler.postDelayed(Runnable {
        dialog.dismiss()
            }, 2000)
    }

    // Sends the request with the current from and to, and the list arrives later through the
    // listTrackListMob observer. On an exception the error text is shown in a toast and the dialog
    // is closed.
    fun fillTripHistoryList(){
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
            } else
            {
                var msg = resources.getString(R.string.lang_fetching)
                showProgress(msg)
                viewModelVehicleService.getVehicleTripHistory(from, to)
            }
        }catch(ex:Exception){
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show()
            dismissProgress()
        }
    }

    // Gives each trip, in list order, the palette entry at its position, written into stripColor,
    // which showInMapview later paints with. Trips past the palette's length keep whatever
    // stripColor they had.
    fun setTripColor(tracklists: List<TrackListMob>){
        try {
            val tracklists_Color = java.util.ArrayList<TrackListMob>()
            var j: Int = 0
            var mColors = mutableListOf("#d7d5b4", "#f5cf5f", "#f7aa65", "#e8b0af", "#fcb2a4", "#f0b89d", "#ff9f92", "#f894b3", "#f79ae4", "#ffaad6", "#e5a3e2", "#ce93d8", "#b6a0dd", "#c1b5ee", "#8aa7fa", "#9cbbf5", "#8d99ce", "#7db2e7", "#95dfde", "#81c1e9", "#70d9fb", "#90e2f5", "#65ccb2", "#6ac7ca", "#6dd9ca", "#83c785", "#a7d285", "#c1e37c", "#a9a9a9", "#91a4ae", "#DC143C", "#FFFF00", "#228B22", "#008B8B", "#4169E1", "#9400D3", "#BC8F8F", "#FFA500", "#00FF7F", "#00FFFF", "#FF1493", "#87CEFA", "#800000", "#FFD700", "#2F4F4F", "#BDB76B", "#DDA0DD")

            tracklists.forEach(){
                tripHistoryList ->
                if(j<mColors.size) {
                    tripHistoryList.stripColor = mColors[j]
                    tracklists_Color.add(tripHistoryList)
                    j=j+1
                }
            }
        }catch (e:Exception){}
    }

    // Fills the list from the tracklist field. With more than two rows, the list container is
    // fixed at 400 dp tall (for example 1200 px at density 3) and keeps its current width; then
    // the map and the Play button are shown.
    internal fun showInListView(tracklists: List<TrackListMob>) {
        try {
           adapter =  tracklist?.let { TripHistoryListAdapter(this, it) }
            lv_triphistory.setAdapter(adapter)
            if (lv_triphistory.getCount() > 2) {
                val width = ll_list_parent.getWidth()
                val height = (400 * resources.displayMetrics.density).roundToInt()
                val params = LinearLayout.LayoutParams(width, height)
                ll_list_parent.setLayoutParams(params)
            }
            showListMap()
        }  catch (ex: Exception) {}
    }
    // Shows the map and bottom bar and puts the controls into the stopped state.
    private fun showListMap() {
        try{
            map_track.setVisibility(View.VISIBLE)
            map_bottom.setVisibility(View.VISIBLE)
            setPlayButton()
        }catch (ex: Exception) {}
    }

    // Stopped state: Play is shown, Pause, the info button and the details are hidden, and
    // isOnPlay is cleared so a queued tick ends the loop.
    fun setPlayButton(){
        ll_play.setVisibility(View.VISIBLE)
        ll_pause.setVisibility(View.GONE)
        fab_info.setVisibility(View.GONE)
        ll_tripdetails.setVisibility(View.GONE)
        isOnPlay = false
    }

    // Formats milliseconds as whole days and leftover hours, or hours and minutes; seconds are not
    // shown. Example: 93,600,000 ms is 26 hours and gives "1d 2h ", while 5,400,000 ms gives "1h
    // 30m ". Both forms end with a space.
    fun getFormattedDuration(timeMs: Double): String {
        val second = (timeMs / 1000).toInt() % 60
        val hour = (timeMs / 3600000 % 24).toInt()
        val day = (timeMs / 86400000).toInt()
        return if (day > 0) {
            day.toString() + "d " + hour + "h "
        } else {
            hour.toString() + "h " + (timeMs / 60000 % 60).toInt() + "m "
        }
    }

    // Redraws all trips from scratch. It drops the marker reference, clears the map and draws each
    // trip's segments in its stripColor. After the last trip it adds Start at the first point of
    // the first segment and End at the second point of the last, then fits the camera to
    // builder_new with 100 px padding. With no segments drawn, lstPolyLines[0] throws, and the
    // catch skips both the camera move and setPinLocation.
    fun showInMapview() {
        try {

                if (myVehicle!=null)
                   myVehicle = null

                clearMap()

                var totalcnt = tracklist?.size ?: 0
                var pos = 0

                tracklist?.forEach() { objmdl ->
                    var lstlc = objmdl.vLocator
                    pos = pos + 1
                    curColor = objmdl.stripColor

                    if (lstlc != null)
                        getHistoryLocation(lstlc, 0)

                    if ( pos == totalcnt) {
                        val startLat = lstPolyLines[0].points[0].latitude
                        val startLon = lstPolyLines[0].points[0].longitude
                        val startPoint = LatLng(startLat, startLon)
                        val endLat = lstPolyLines[lstPolyLines.size-1].points[1].latitude
                        val endLon = lstPolyLines[lstPolyLines.size-1].points[1].longitude
                        val endPt = LatLng(endLat, endLon)

                        setStartEndLocation(startPoint, endPt)

                        val bnds = builder_new.build()
                        val cu = CameraUpdateFactory.newLatLngBounds(bnds, 100)
                        mMap.moveCamera(cu)
                    }

                }
            setPinLocation()
        } catch (e: Exception) { println(e)}
    }

    // Draws one trip as a chain of two-point polylines, one per step between consecutive points,
    // and tags each with its end location. Example: four points with _callno 0 give three
    // segments, 0→1, 1→2 and 2→3, tagged with points 1, 2 and 3. A one-point trip sets _lastloc to
    // that point and draws a zero-length segment from it to itself, so even a single point is
    // clickable and playable. Call number 1 first resets the map and pin, and shows a no-history
    // alert for an empty list.
    private fun getHistoryLocation(vehloc: List<VehicleLocatorMobileLite>, _callno: Int) {
        try {
            if(_callno==1) {
                if (myVehicle!=null)
                    myVehicle = null
                clearMap()
                setPinLocation()
            }
            if (vehloc == null) {
                if (myVehicle!=null)
                    myVehicle = null
                clearMap()
                val message = resources.getString(R.string.lang_no_history_msg)
                var buttonText = resources.getString(R.string.lang_ok)
                GeneralUtil.ShowAlertDialogOnError(this, "", message, buttonText)
                setPinLocation()
                return
            }
            if (_callno == 1 && vehloc.size == 0) {
                navPos.clear()
                if (myVehicle!=null)
                    myVehicle = null
                clearMap()
                setPinLocation()

                val message = resources.getString(R.string.lang_no_history_msg)
                var buttonText = resources.getString(R.string.lang_ok)
                GeneralUtil.ShowAlertDialogOnError(this, "", message, buttonText)
                return
            }

            // true: start from the second point, false: start from the first point joined to _lastloc
            var xFilter = true
                if (_callno>1) {
                    xFilter = _lastloc.latitude != 0.0 || _lastloc.longitude != 0.0}
                else if(vehloc.size == 1){
                    _lastloc = LatLng(vehloc[0].lat, vehloc[0].lon)
                    xFilter = false
                }

            // compareTo(false) is 1 for true and 0 for false, which gives the loop's first index.
            for (j in xFilter.compareTo(false) until vehloc.size) {
                var curp: LatLng = LatLng(vehloc[j].lat, vehloc[j].lon)
                var prevp: LatLng = if(j==0) _lastloc else LatLng(vehloc[j-1].lat, vehloc[j-1].lon)

                var polylineOptions = PolylineOptions()
                    .color(Color.parseColor(curColor))
                    .width(15.0f)
                    .geodesic(true)
                    .add(prevp, curp)
                val lnMarker = mMap.addPolyline(polylineOptions)
                vehloc[j].index = index
                index = index + 1
                // The tag holds the same object whose index was just set, so a click on this
                // segment can recover its playback position.
                lnMarker.setTag(Holder(vehloc[j]))
                lnMarker.setClickable(true)
                lstPolyLines.add(lnMarker)

                // Setting it again on each pass replaces the map's single polyline listener with
                // an identical one.
                mMap.setOnPolylineClickListener{
                    polyline -> 
                    map_PolylineClick(polyline)
                }

                // Both ends go into the bounds, so the last segment's end is on screen too.
                builder_new.include(prevp)
                builder_new.include(curp)
            }

            // Reached with an empty list only on calls other than 1. It marks start and end from
            // segments drawn earlier, and it throws into the catch if there are none.
            if(vehloc.size <= 0) {
                val startLat = lstPolyLines[0].points[0].latitude
                val startLon = lstPolyLines[0].points[0].longitude
                val startPoint = LatLng(startLat, startLon)
                val endLat = lstPolyLines[lstPolyLines.size-1].points[1].latitude
                val endLon = lstPolyLines[lstPolyLines.size-1].points[1].longitude
                val endPt = LatLng(endLat, endLon)

                setStartEndLocation(startPoint, endPt)
            }


        } catch (e: Exception) { println(e) }
    }

    // Adds Start and End markers with their own drawables; if either point is null, nothing is
    // added.
    fun setStartEndLocation(start: LatLng?, end: LatLng?)
    {
        if (start!=null && end!=null) {
            try {
                var options = MarkerOptions()
                options.title("Start")
                options.position(start)
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start))
                mMap.addMarker(options)
                options = MarkerOptions()
                options.title("End")
                options.position(end)
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end))
                mMap.addMarker(options)
            } catch (ex: Exception) {
                println(ex)
            }
        }
    }

    // Collapses the panel, then does nothing if playback is already running or there is no vehicle
    // marker. From the start (playCounter 0), it puts the marker on the first segment's location
    // with a fresh icon and zooms in to city level if the map is further out. After a pause or a
    // polyline click, it resumes from playCounter without moving the camera first.
    fun btnPlay_Click() {
        try {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            if(isOnPlay) return
            if(myVehicle==null) return

            isOnPlay = false
            if (lstPolyLines.size > 0) {
                ll_tripdetails.setVisibility(View.VISIBLE)
                fab_info.setVisibility(View.GONE)
                if (playCounter == 0) {
                    val polyLine = lstPolyLines[playCounter!!]
                    val holder = Holder(polyLine.tag)
                    val vehObj = (holder.value as Holder<VehicleLocatorMobileLite>).value
                    myVehicle?.setPosition(LatLng(vehObj.lat, vehObj.lon))
                    val iconFactory = IconGenerator(this)
                    iconFactory.setBackground(null)
                    val view = setCustomMarker(vehObj, false)

                    iconFactory.setContentView(view)

                    myVehicle?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                    myVehicle?.setAnchor(0.5f, 0.5f)
                    // This only zooms in; a map already at or past city level keeps its zoom.
                    if(mMap.cameraPosition.zoom< ConstantValues.CITY_LEVEL_ZOOM)
                    {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myVehicle?.position, ConstantValues.CITY_LEVEL_ZOOM))
                    }
                }
                setPauseButton()
                isOnPlay = true
                // A tick queued before a Pause would otherwise run a second loop beside this one.
                handler.removeCallbacks(playTick)
                beginPlay()
            }
        } catch (e: Exception) { }
    }

    fun setPauseButton() {
        ll_play.setVisibility(View.GONE)
        ll_pause.setVisibility(View.VISIBLE)
    }

    // One playback step, rescheduled every 5 seconds through playTick. It returns at once when
    // isOnPlay is false, so Pause takes effect at the next tick. After the last segment it shows
    // Play again and resets playCounter to 0, so the next Play starts over. Each step slides the
    // marker to the segment's location over 3 seconds, pans the camera if that point is off
    // screen, and fills the detail panel.
    fun beginPlay() {
        try {
            if (!isOnPlay) return
            if (playCounter >= lstPolyLines.size) {
                setPlayButton()
                playCounter = 0
                return
            }

            val polyLine = lstPolyLines[playCounter]
            val holder = Holder(polyLine.getTag())
            val data = (holder.value as Holder<VehicleLocatorMobileLite?>).value

            // A null location still advances playCounter, so that step is skipped rather than
            // stalling the loop.
            if (data != null) {
                var strStatdter: String? = ""
                // The title joins name and plate with " | ". For example, name V and plate P give
                // "V | P"; an empty name gives " | P", and an empty plate gives just "V".
                strStatdter = if (SharedUtilityFunctions.gCurrentVehicle?.vehicleName.isNullOrEmpty()) strStatdter else SharedUtilityFunctions.gCurrentVehicle?.vehicleName
                strStatdter = if (SharedUtilityFunctions.gCurrentVehicle?.plateNumber.isNullOrEmpty()) strStatdter else strStatdter + " " + "|" + " " + SharedUtilityFunctions.gCurrentVehicle?.plateNumber
                myVehicle?.setTitle(strStatdter)

                if (playCounter == 0)
                    _lastloc = LatLng(data.lat, data.lon)

                val newPos = LatLng(data.lat, data.lon)
                // The camera moves only when the point is outside the visible region, keeping the
                // current zoom and animating over 3 seconds.
                if (!mMap.getProjection().getVisibleRegion().latLngBounds.contains(newPos)) {
                    val location = CameraPosition.Builder().target(newPos).zoom(mMap.cameraPosition.zoom).build()
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(location), 3000, null)
                }
                if (myVehicle != null)
                    animateMarkerToGB(myVehicle!!, LatLng(data.lat, data.lon), data)

                // setVehicleImage reads this when later icons are built, including in the
                // animation frames already posted above, which run after this line.
                pre_status = data.status

                txt_driverName.setText(data.drv)
                // The iButton text is shown in brackets unless it is empty, "none" in any case, or
                // "NA"; in those cases the previous point's text stays.
                if(!data.rfIbVal.isNullOrEmpty() && data.rfIbVal.lowercase(Locale.getDefault())!="none" && data.rfIbVal != "NA")
                    txt_ibutton.setText("(" + data.rfIbVal + ")")
                txt_location.setText(data.loc)
                // Moving is the default. Then "S" gives stopped, "R" and "D" give delayed update
                // and "I" gives idling, followed by movOnOff or " -".
                var statusText = resources.getString(R.string.lang_vehstatus_moving)
                if(data.status=="S") statusText = resources.getString(R.string.lang_text_stoppedfor) + " "
                else if(data.status=="R") statusText = resources.getString(R.string.lang_delay_updatefor) + " "
                else if(data.status=="D") statusText = resources.getString(R.string.lang_delay_updatefor) + " "
                else if(data.status=="I") statusText = resources.getString(R.string.lang_text_idlingfor) + " "
                if(data.movOnOff!=null)
                    txt_vehStatus.setText(statusText + data.movOnOff)
                else
                    txt_vehStatus.setText("" + statusText + " -")
                txt_vehSpeed.setText("(" + "${data.spd}" + " " + resources.getString( R.string.lang_text_kmph) + ")")

                // Splits the odometer into digit cells, least significant first. Example: a
                // reading printed as "123456.7" puts "7" in the decimal cell; "123456" is padded
                // to "00123456" and reversed to "65432100", so odo0 to odo4 show 6, 5, 4, 3, 2.
                // Since it has six digits, odo5 shows 1 while odo6 and odo7 stay hidden. With no
                // decimal part, the decimal cell keeps its last value, and more than eight digits
                // show only the lowest eight.
                val strLiveOdo: String = "${data.odo}"
                val parts = strLiveOdo.split('.')
                if (parts.size == 2) {
                    txt_ododec.setText("${parts[1]}")
                }
                var strSplit: String = parts[0]
                val oSize = strSplit.length
                val str = strSplit.padStart(8, '0').reversed().toCharArray()
                txt_odo0.setText("${str[0]}")
                txt_odo1.setText("${str[1]}")
                txt_odo2.setText("${str[2]}")
                txt_odo3.setText("${str[3]}")
                txt_odo4.setText("${str[4]}")
                ll_odo5.setVisibility(View.GONE)
                ll_odo6.setVisibility(View.GONE)
                ll_odo7.setVisibility(View.GONE)
                if (oSize >= 8) {
                    txt_odo5.setText("${str[5]}")
                    txt_odo6.setText("${str[6]}")
                    txt_odo7.setText("${str[7]}")
                    ll_odo5.setVisibility(View.VISIBLE)
                    ll_odo6.setVisibility(View.VISIBLE)
                    ll_odo7.setVisibility(View.VISIBLE)
                }
                else if (oSize >= 7) {
                    txt_odo5.setText("${str[5]}")
                    txt_odo6.setText("${str[6]}")
                    ll_odo5.setVisibility(View.VISIBLE)
                    ll_odo6.setVisibility(View.VISIBLE)
                    ll_odo7.setVisibility(View.GONE)
                }
                else if (oSize >= 6) {
                    txt_odo5.setText("${str[5]}")
                    ll_odo5.setVisibility(View.VISIBLE)
                    ll_odo6.setVisibility(View.GONE)
                    ll_odo7.setVisibility(View.GONE)
                }
            }
            // Advances and queues the next step 5 seconds later; the 3-second marker animation
            // fits inside that gap.
            playCounter = playCounter + 1
            handler.postDelayed(playTick, 5000)
        } catch (e: Exception) {}
    }

    // Slides the marker from where it is to finalPosition over 3000 ms along the great-circle
    // path, with accelerate-decelerate easing, redrawing about every 16 ms. Example: 1500 ms in, t
    // is 0.5 and the eased fraction is 0.5, so the marker is halfway; it stops posting once t
    // reaches 1. Every frame rebuilds the icon with setCustomMarker(vehObj, true), refreshes the
    // speed and time snippet, and hides the info window.
    fun animateMarkerToGB(marker: Marker, finalPosition:LatLng?, vehObj:VehicleLocatorMobileLite) {
        try {
            val startPosition = marker.getPosition()
            val start = SystemClock.uptimeMillis()
            val interpolator: Interpolator = AccelerateDecelerateInterpolator()
            var _angle: Double? = vehObj.ang
            val iconGen = IconGenerator(this)
            if(vehObj.status=="M" && finalPosition!=null) {
                _angle = SharedUtilityFunctions.getAngleFromLocation(startPosition,finalPosition!!)
            }
            val durationInMs = 3000f
            handler.post(object : Runnable {
                var elapsed: Long = 0
                var t = 0f
                var v = 0f
                override fun run() {
                    elapsed = SystemClock.uptimeMillis() - start
                    t = elapsed / durationInMs
                    v = interpolator.getInterpolation(t)
                    marker.setPosition(SphericalUtil.interpolate(startPosition, finalPosition, v.toDouble()))
                    marker.setSnippet(resources.getString( R.string.lang_speedtext)+": " + "${vehObj.spd}"+" "+resources.getString( R.string.lang_text_kmph) +","+resources.getString(R.string.lang_timetext)+": "+vehObj.dtDis );
                    marker.hideInfoWindow()
                    iconGen.setBackground(null)
                    var  view = setCustomMarker(vehObj, true)
                    iconGen.setContentView(view)

                    myVehicle?.setIcon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon()))
                    marker.setAnchor(0.5f, 0.5f)
                    marker.setZIndex(1000f)
                    if (t < 1) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16L)
                    }
                }
            })
        } catch (ex: Exception) {
            println("Exception occurred: ${ex}")
        }
    }

    // Only clears isOnPlay and resets the buttons. The queued tick then returns without advancing,
    // and playCounter is kept, so Play resumes at that segment.
    fun btnPause_Click(){
        try {
            isOnPlay = false
            setPlayButton()
            fab_info.setVisibility(View.GONE)
            ll_tripdetails.setVisibility(View.GONE)
        }catch (ex:Exception){
            println("Exception occurred: ${ex}")
        }
    }

    // Shows the details panel in place of the info button; btnClose_Click swaps them back.
    fun btnInfo_Click(){
        ll_tripdetails.setVisibility(View.VISIBLE)
        fab_info.setVisibility(View.GONE)
    }

    fun btnClose_Click() {
        ll_tripdetails.setVisibility(View.GONE)
        fab_info.setVisibility(View.VISIBLE)
    }

    // Moves the camera to the tapped trip; a trip with no location list is ignored.
    fun triphistoryList_ItemClick(position: Int){
        try {
            val itemAtPosition = lv_triphistory.getItemAtPosition(position)
            var lst = itemAtPosition as TrackListMob
            val genericModelList = lst.vLocator
            if (genericModelList != null)
                focusSelectedLocation(genericModelList)

        }catch (ex:Exception){}
    }

    // Fits the camera to the trip's first and last points with 100 px padding, then collapses the
    // panel. An empty list throws on vehloc[0], and the catch ignores the tap.
    fun focusSelectedLocation(vehloc: List<VehicleLocatorMobileLite>) {
        try {
                var lastIndex = vehloc.size - 1
                val startPoint = LatLng(vehloc[0].lat, vehloc[0].lon)
                val endPoint = LatLng(vehloc[lastIndex].lat, vehloc[lastIndex].lon)
                val builder = LatLngBounds.Builder()
                builder.include(startPoint)
                builder.include(endPoint)
                val bounds = builder.build()
                val cu = CameraUpdateFactory.newLatLngBounds(bounds, 100)
                mMap!!.moveCamera(cu)
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)

        } catch (ex: Exception) { }
    }

    // Opens TripHistoryOptions to pick a new window and closes this screen.
    fun btnCalender_Click(){
        val intent = Intent(this, TripHistoryOptions::class.java)
        intent.putExtra("EXTRA_ORIGIN", "HISTORY")
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    // Makes the panel snap: a drag from collapsed jumps to expanded, and a drag from expanded
    // jumps to collapsed. With no trips loaded, it hides the panel on every state change.
    fun sliderStateManagement() {
        try{
            mLayout!!.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
                override fun onPanelSlide(panel: View, slideOffset: Float) {
                    slideoffset = slideOffset!!
                }

                override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
                    prevState = previousState
                    curState = newState
                    if (prevState == SlidingUpPanelLayout.PanelState.COLLAPSED && curState === SlidingUpPanelLayout.PanelState.DRAGGING) mLayout!!.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED)
                    if (prevState === SlidingUpPanelLayout.PanelState.EXPANDED && curState === SlidingUpPanelLayout.PanelState.DRAGGING) mLayout!!.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)

                    if(tracklist==null || tracklist!!.size==0)  mLayout!!.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN)
                }
            })
        }catch (ex:Exception){
            println("Exception occurred: ${ex}")
        }
    }

    // Stops playback and sets playCounter to the tapped segment's index, clamped to the last
    // segment, so Play resumes from there. The vehicle marker is created or moved to that
    // location. It gets a speed and time snippet with its info window open, is redrawn with an
    // icon coloured from disConnected, and is centred at city zoom.
    fun map_PolylineClick(polyline: Polyline) {
        try {
            isOnPlay = false
            setPlayButton()
            val holder = Holder(polyline.getTag())
            val vehObj = (holder.value as Holder<VehicleLocatorMobileLite?>).value
            playCounter = vehObj!!.index
            if(vehObj!!.index>=lstPolyLines.size) playCounter= lstPolyLines.size-1

            if (vehObj != null) {
                if(myVehicle==null) {
                    myVehicle = mMap.addMarker(MarkerOptions().position(LatLng(vehObj.lat, vehObj.lon)))
                    myVehicle?.setTitle(SharedUtilityFunctions.gCurrentVehicle?.vehicleName)
                }
                else{
                    myVehicle!!.setTitle(SharedUtilityFunctions.gCurrentVehicle?.vehicleName)
                    myVehicle!!.setPosition(LatLng(vehObj.lat, vehObj.lon))}
                myVehicle?.setSnippet(resources.getString( R.string.lang_speedtext) + ":" + vehObj.spd + " " + resources.getString(R.string.lang_text_kmph) + "," + resources.getString(
                    R.string.lang_timetext) + ":" + vehObj.dtDis)
                if(myVehicle!=null && !myVehicle!!.isVisible() )
                    myVehicle?.setVisible(true)
                myVehicle?.showInfoWindow()

               var  iconFactory = IconGenerator(this)
                iconFactory.setBackground(null)
              var  view:View = setCustomMarker(vehObj, false)
                iconFactory.setContentView(view)

                myVehicle?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                myVehicle?.setAnchor(0.5f, 0.5f)

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myVehicle?.position, ConstantValues.CITY_LEVEL_ZOOM))
            }
        } catch (ex: Exception) {
            println("Exception occurred: ${ex}")
        }
    }

    // Redraws the list cached in SharedUtilityFunctions.tracklist without a new request. The
    // header totals sum distMtr and show it in km with two decimals, in the default locale's
    // format (2500 gives "2.50"), and sum dur as milliseconds for getFormattedDuration. A null
    // distMtr or dur throws at the !! and skips the rest. The map is drawn two seconds later, and
    // the dialog closes two seconds after this call whether or not a list was cached.
    fun fillPrevList() {
        try {
                var msg = resources.getString(R.string.lang_fetching)
                showProgress(msg)
                if(SharedUtilityFunctions.tracklist!=null && SharedUtilityFunctions.tracklist!!.size>0) {
                    tracklist = SharedUtilityFunctions.tracklist
                    var  totalDistance: Long = 0
                    var  totalDuration: Double = 0.0
                    if (tracklist != null) {
                        setTripColor(tracklist!!)
                        showInListView(tracklist!!)
                        tracklist?.forEach() { item->
                            totalDistance = totalDistance + item.distMtr!!
                            totalDuration = totalDuration + item.dur!!
                        }
                    }
                    var dist=String.format("%.2f", totalDistance.toDouble() / 1000)
                    txt_tot_distance_map.setText(dist + " " + resources.getString( R.string.lang_text_km))
                    txt_tot_duration_map.setText(getFormattedDuration(totalDuration))
                    txt_frmto_time_map.setText(SharedUtilityFunctions.frmtme_disp + "-" + SharedUtilityFunctions.totme_disp)
                    txt_frmto_date_map.setText(SharedUtilityFunctions.dateDispalyFomatddmmmyyyy.format(SharedUtilityFunctions.hist_dt))

                    handler.postDelayed(Runnable {
                         showInMapview()
                    }, 2000)
                }
                dismissProgress()
        } catch (e: Exception) { println(e) }
    }

    // Routes a user with no pvtToken. Without a network it goes to NoInternetPage. If the saved
    // userinfo splits on "~" into exactly two parts, it goes to Launcher with those parts and the
    // org code; any other split clears userinfo and opens LoginUserName. With nothing saved, a
    // missing language is set to the device language if that is ar, fr, es or zh, or to en
    // otherwise, and LoginUserName opens after one second.
    fun startScreens()
    {
        try{
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val sharedPreferences = getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val sharedPreferencesLang = getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                var strLang = sharedPreferencesLang.getString("lang", "")
                SharedUtilityFunctions.lang = strLang
                SharedUtilityFunctions.langCountryCode = sharedPreferencesLang.getString("countrycode", "GB")

                var strinfo = sharedPreferences.getString("userinfo", "") //uname & pwd
                var orgCode= sharedPreferences.getString("accorg", "")
                if (!strinfo.isNullOrEmpty()) {
                    var userinfo = strinfo.split("~")

                    if ( userinfo!!.size == 2) {
                        intent = Intent(this, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                        intent.putExtra("EXTRA_USER_NAME", userinfo[0])
                        intent.putExtra("EXTRA_PASSWORD", userinfo[1])
                        intent.putExtra("EXTRA_ORG_CODE", orgCode)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        val editorinfo = sharedPreferences.edit()
                        editorinfo.putString("userinfo", "")
                        editorinfo.apply()
                        editorinfo.commit()

                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)

                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    if (strLang.isNullOrEmpty()) {
                        val editor = sharedPreferencesLang.edit()
                        val currentLang = Locale.getDefault().language
                        if (currentLang == "ar" || currentLang == "fr" || currentLang == "es" || currentLang == "zh") {
                            editor.putString("lang", currentLang)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = currentLang
                        } else {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }

                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)

                        finish()

                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        } catch (e: Exception)
        {
            println( "Exception occurred: ${e}")
        }
    }

    override fun onDestroy() {
        // Playback ticks, marker frames and the delayed dismiss end with the screen.
        handler.removeCallbacksAndMessages(null)
        // dialog is lateinit, so this check avoids an exception when no progress dialog was ever
        // shown.
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
    }

    // super finishes this activity first; VehicleList is then opened with origin HISTORY, as the
    // toolbar arrow does.
    override fun onBackPressed() {
        super.onBackPressed()
        intent = Intent(this, VehicleList::class.java)
        intent.putExtra("EXTRA_ORIGIN", "HISTORY")
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }
}
