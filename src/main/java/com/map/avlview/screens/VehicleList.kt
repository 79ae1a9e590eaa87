/*
 * Shows a fleet's vehicles either as a scrolling list or as labelled map markers, narrowed by a
 * status filter ("All", "grey", "blue", "green" or "red") that is kept in SharedUtilityFunctions
 * between visits. onCreate binds the views, observes the VehicleService dashboard LiveData and
 * starts loading the map; onMapReady then either fetches the dashboard through populateVehicleList
 * or hands off to startScreens when no user is held. Each dashboard the observer receives goes to
 * fillVehicles, which picks the subset for the filter, fills the adapter or places markers, and
 * closes the progress dialog. Filter tiles, the list/map toggle and pull-to-refresh all go back
 * through populateVehicleList. Choosing a vehicle writes it into SharedUtilityFunctions globals
 * before the next screen starts, and attachBaseContext applies the saved language before any of
 * this runs.
 */
package com.map.avlview.screens

import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.VehicleListView
import com.map.avlview.model.VehicleLocator
import com.map.avlview.modeladapter.VehicleListAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.VehicleService

import java.util.Locale

/**
 * Implements OnMapReadyCallback so initMapFragment can pass this activity to getMapAsync. Most
 * view fields are lateinit and are bound in initControls, so nothing may read them before onCreate
 * has called it.
 */
class VehicleList : AppCompatActivity(), OnMapReadyCallback{
    /**
     * Assigned only in onMapReady; map-mode code that runs before the map is ready hits an
     * uninitialised property, and the surrounding try blocks print that exception.
     */
    lateinit var mMap: GoogleMap
    lateinit var lstVehicle: ListView
    /**
     * Holds just the most recent marker added in a placement loop; earlier markers stay on the map
     * but are reachable only through mMap.
     */
    lateinit var myVehicle : Marker
    lateinit var titleVehicles: TextView
    lateinit var VehiclesCnt: TextView
    lateinit var titleStopped: TextView
    lateinit var titleMoving: TextView
    lateinit var titleIdling: TextView
    lateinit var titledelayed: TextView
    lateinit var txtstopVehcount: TextView
    lateinit var txtIdlVehcount: TextView
    lateinit var txtdelVehcount: TextView
    lateinit var txtmovVehcount: TextView
    /**
     * The subset fillVehicles chose for the current filter. filterVehicles searches inside it, so
     * a search never reaches vehicles outside the active status tile.
     */
    var vehicleList: List<VehicleListView>? = null
    var adpt: VehicleListAdapter?=null
    lateinit var hsroll_Vehicles: HorizontalScrollView
    var searchView: SearchView? = null
    lateinit var dialog: AlertDialog
    /**
     * Expected values are "All", "grey", "blue", "green" and "red"; fillVehicles sends any value
     * it does not name to the all-vehicles branch. initControls overwrites the default with the
     * stored filter.
     */
    var FilterType:String ="All"
    lateinit var tb_titleVehicles: LinearLayout
    lateinit var ll_totVehicles: LinearLayout
    lateinit var ll_movVehicles: LinearLayout
    lateinit var ll_stopVehicles:LinearLayout
    lateinit var ll_idleVehicles: LinearLayout
    lateinit var ll_delVehicles: LinearLayout
    lateinit var ll_mapview: LinearLayout
    lateinit var ll_listview: LinearLayout
    lateinit var img_list: ImageView
    lateinit var img_map: ImageView
    lateinit var txt_list: TextView
    lateinit var txt_map: TextView
    /**
     * Read once in onMapReady, where only "Y" turns the traffic layer on.
     */
    var trafficEnabled:String?="N"
    lateinit var map_track: ViewGroup
    lateinit var ll_map_region: FrameLayout
    /**
     * True for list mode. fillVehicles and filterVehicles use it to choose between the adapter and
     * markers, and onPulltoRefresh reloads only while it is true.
     */
    var islistview:Boolean=true
    lateinit var imgBlankSlate: ImageView
    lateinit var txtBlankSlateText: TextView
    /**
     * blankMsg and blank are set per filter in fillVehicles and read by noVehicle to fill the
     * empty-state text and image.
     */
    var blankMsg: String? = null
    /**
     * Written by setVehicleImage and read straight afterwards by setCustomMarker, so the marker
     * background always takes the colour of the vehicle just passed to setVehicleImage.
     */
    var strColor:String=""
    lateinit var ll_bottom_button: LinearLayout
    var blank: String? = null
    var btnmapinfo: ImageView? = null
    var navPos : MutableList<LatLng> ?= null

    var lstVehicleLocators: MutableList<VehicleLocator>?=null
    lateinit var llImgRefresh: ImageView
    /**
     * Kept in a field because the onMapLoaded callback reads it when it fires, not when it is
     * registered.
     */
    lateinit var bounds: LatLngBounds
    var isParkEnabled:String?=null
    /**
     * origin and back_click come from the launching intent and choose which screen the exit
     * handlers open.
     */
    var origin: String=""
    var back_click: String = ""
    /**
     * Main-thread handler for the delayed dialog dismiss and the delayed move to the log-in
     * screen; onDestroy removes everything still queued on it.
     */
    val handler = Handler(Looper.getMainLooper())
    lateinit var pullToRefresh: SwipeRefreshLayout
    /**
     * Activity-scoped view model, so its dashBoardView LiveData outlives configuration changes.
     */
    private val viewModelVehicleService: VehicleService by viewModels()
    /**
     * The order matters: views are bound before anything touches the lateinit fields, the observer
     * is in place before any fetch can deliver, and the map is requested before counts and mode
     * are shown. An exception in one step skips the steps after it and is only printed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try{
            super.onCreate(savedInstanceState)
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_vehicle_list)
         // Save the instances of the views
            initControls()
            initObserve()
            initValues()
            islistview=true
            initMapFragment()
            // Fills the count tiles from a dashboard already held in SharedUtilityFunctions, so
            // they show numbers while the new fetch runs.
            setVehicleCount()
            // Forces list mode on every start, whatever mode was last used.
            showListMap(true)
            movehorizontalscroll()
        }
        catch(e: Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Called by populateVehicleList before each fetch; the matching close is dismissProgress at
     * the end of fillVehicles.
     */
    fun showProgress(msg : String){
        // A dialog still showing from an earlier fetch is closed before its reference is replaced.
        if (::dialog.isInitialized) dialog.dismiss()
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }
    // Dismiss the dialog
    private fun dismissProgress() {
        // Closes whatever dialog holds one second from now. If a newer dialog was stored in that
        // second, that is the one dismissed; showProgress closed the older one.
        handler.postDelayed(object : Runnable {
            override fun run() {
                dialog.dismiss()
            }
        }, 1000)
    }
    // Initialize all the views
    fun initControls(){
        try{
            // Initialize the Toolbar
            val toolbar = findViewById<Toolbar>(R.id.toolbar_vehicle_list)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.title = ""
            toolbar.subtitle =""
            toolbar.setNavigationOnClickListener {
                toolbar_NavigationClick()
            }
            // Initialize ListView
            lstVehicle = findViewById<ListView>(R.id.lstVehicle)
            imgBlankSlate = findViewById<ImageView>(R.id.imgBlankSlate)
            img_list=findViewById(R.id.img_list)
            img_map=findViewById(R.id.img_map)
            txt_list=findViewById(R.id.txt_list)
            txt_map=findViewById(R.id.txt_map)
            txtBlankSlateText = findViewById<TextView>(R.id.txtBlankSlateText)
            // Initialize vehicle textviews
            titleVehicles = findViewById<TextView>(R.id.titleVehicles)
            titleMoving = findViewById<TextView>(R.id.titleMoving)
            titleStopped = findViewById<TextView>(R.id.titleStopped)
            titleIdling = findViewById<TextView>(R.id.titleIdling)
            titledelayed = findViewById<TextView>(R.id.titledelayed)
            VehiclesCnt = findViewById<TextView>(R.id.VehiclesCnt)
            txtmovVehcount = findViewById<TextView>(R.id.txtmovVehcount)
            txtstopVehcount = findViewById<TextView>(R.id.txtstopVehcount)
            txtIdlVehcount = findViewById<TextView>(R.id.txtIdlVehcount)
            txtdelVehcount = findViewById<TextView>(R.id.txtdelVehcount)
            // Initialize Linear Layout
            tb_titleVehicles = findViewById<LinearLayout>(R.id.tb_titleVehicles)
            ll_totVehicles = findViewById<LinearLayout>(R.id.ll_totVehicles)
            ll_movVehicles = findViewById<LinearLayout>(R.id.ll_movVehicles)
            ll_stopVehicles= findViewById<LinearLayout>(R.id.ll_stopVehicles)
            ll_idleVehicles = findViewById<LinearLayout>(R.id.ll_idleVehicles)
            ll_delVehicles = findViewById<LinearLayout>(R.id.ll_delVehicles)
            ll_bottom_button = findViewById(R.id.ll_bottom_button)
            ll_mapview=findViewById(R.id.ll_mapview)
            ll_listview=findViewById(R.id.ll_listview)
            map_track = findViewById(R.id.map_track)
            ll_map_region = findViewById(R.id.ll_map_region)
            hsroll_Vehicles = findViewById(R.id.hsroll_Vehicles)
            btnmapinfo = findViewById(R.id.btn_map_info1)
            pullToRefresh = findViewById(R.id.pullToRefresh)
            // The filter picked on an earlier visit is reused, so the screen reopens on the same
            // status tile.
            FilterType = SharedUtilityFunctions.veh_filtertype

            // Add the click listener to the views
            ll_totVehicles.setOnClickListener{
                llTotVehiclesClick()
            }
            ll_movVehicles.setOnClickListener{
                llMovVehiclesClick()
            }
            ll_stopVehicles.setOnClickListener{
                llStopVehiclesClick()
            }
            ll_idleVehicles.setOnClickListener{
                llIdleVehiclesClick()
            }
            ll_delVehicles.setOnClickListener{
                llDelVehiclesClick()
            }
            btnmapinfo?.setOnClickListener {
                btnmapinfoClick()
            }
            // The swipe indicator is switched off as soon as the fetch starts; from then on the
            // progress dialog is the only sign of loading.
            pullToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    onPulltoRefresh()
                    pullToRefresh.isRefreshing = false // Stop showing the refreshing indicator
                }
            })
            // Both toggles go through selectListMap, which switches the mode and then fetches
            // again so fillVehicles renders in the new mode.
            ll_listview.setOnClickListener {
                selectListMap(true)
            }
            ll_mapview.setOnClickListener {
                selectListMap(false)
            }
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    // Initialize and observe the viewmodel instances
    fun initObserve(){
        // Each non-null dashboard is stored globally and rendered; a null value starts another
        // request instead of clearing the screen.
        viewModelVehicleService.dashBoardView.observe(this, Observer { dashBoardView ->
            if(dashBoardView !== null){
                SharedUtilityFunctions.dashBoardView = dashBoardView
                fillVehicles()
            }else {
                viewModelVehicleService.getDashBoard()
            }
        })
    }

    fun initValues(){
        // Read the bundle values
        val extras = intent.extras
        if (extras != null) {
            // A missing extra makes get() return null, which the template turns into the text
            // "null", so a missing origin or back_click matches none of the named cases and falls
            // through to the default route.
            origin = "${extras.get("EXTRA_ORIGIN")}"
            back_click = "${extras.get("BACK_CLICK")}"
        }
    }

   // For managing the bottom view on vehicle screen
   private fun isShowBottomView(totvisibleItemCount: Int) {
       try{
           if (lstVehicle != null) {
              if ((lstVehicle.getAdapter().getCount() - 1) == lstVehicle.getLastVisiblePosition()) {
                   ll_bottom_button.visibility =  View.GONE
                } else {
                    ll_bottom_button.visibility =  View.VISIBLE
                }
                if (totvisibleItemCount == lstVehicle.getAdapter().getCount()) {
                    ll_bottom_button.visibility =  View.VISIBLE
                }
            }
       }catch (e: Exception) {
           println("Exception occurred: $e")
       }
    }

    // Handle click events for the tool bar
    private fun toolbar_NavigationClick(){
        if(back_click == "ALERTS"){
            intent = Intent(this, AlertsVehiclelist::class.java)
        } else if(back_click == "INFOVIEW"){
            intent = Intent(this, VehicleInfoInit::class.java)
        } else {
            intent = Intent(this, Dashboard::class.java)
        }
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    // Search Functionalities For Vehicles
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            // Inflate the Menu; this adds items to the action bar if it is present.
            menuInflater.inflate(R.menu.menu_search, menu)
            val searchItem = menu.findItem(R.id.menu_search)
            searchView= menu.findItem(R.id.menu_search).actionView as SearchView

            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(query: String?): Boolean {
                    val cursor = MatrixCursor(
                        arrayOf(
                            BaseColumns._ID,
                            SearchManager.SUGGEST_COLUMN_TEXT_1
                        )
                    )
                    if (query != null) {
                        filterVehicles(query)
                    }
                    // True marks the text change as handled by this listener.
                    return true
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    if (query != null) {
                        filterVehicles(query)
                    }
                    // False lets SearchView carry out its default submit action after filtering.
                    return false
                }

            })

        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
        // Returning true makes the inflated menu visible.
        return true
    }

    /**
     * Matches the query as a case-insensitive substring of vehicleDisplayName using the default
     * locale; "trk" matches "Truck TRK-1". An empty query matches every vehicle, so clearing the
     * search restores the whole filtered set.
     */
    fun filterVehicles(query:String) {
       try{
           val vehicleList = this.vehicleList
           if(vehicleList!=null){
               val filteredVehicles: List<VehicleListView> = vehicleList.filter {
                   it.vehicleDisplayName.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
               }
               // A new adapter is built on each call, even in map mode where it is not attached.
               adpt = VehicleListAdapter(this,filteredVehicles)
               if(islistview){
                   lstVehicle.adapter = adpt
                   lstVehicle.setEmptyView(findViewById(R.id.emptyVehicleList))
               }else{
                   // In map mode every marker is removed and one is added for each match. With no
                   // matches, LatLngBounds.Builder.build() throws IllegalStateException because no
                   // point was included; the catch prints it and the map stays empty.
                   clearMap()
                   val builder = LatLngBounds.Builder()
                   for (vehicle in filteredVehicles) {
                       myVehicle = mMap.addMarker(
                           MarkerOptions()
                               .position(LatLng(vehicle.latitude, vehicle.longitude))
                       )!!
                       myVehicle.title = vehicle.vehicleName
                       myVehicle.snippet = vehicle.plateNumber
                       // onPinClicked recovers the vehicle from the tag.
                       myVehicle.tag = vehicle

                       if (!myVehicle.isVisible) {
                           myVehicle.isVisible = true
                       }
                       // IconGenerator renders the inflated marker view into a bitmap; a null
                       // background drops its default bubble so only the custom layout is drawn.
                       val iconFactory = IconGenerator(this)

                       iconFactory.setBackground(null)
                       iconFactory.setContentView(setCustomMarker(vehicle))
                       myVehicle.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                       // Centres the icon on the vehicle position instead of the default
                       // bottom-centre anchor.
                       myVehicle.setAnchor(0.5f, 0.5f)
                       // Replaces the plate number set above, so the info window snippet shows the
                       // vehicle ID.
                       myVehicle.snippet = vehicle.vehicleID.toString()
                       builder.include(myVehicle.position)
                   }
                   val bounds = builder.build()
                   // Zero padding fits the matching vehicles edge to edge; one match gives bounds
                   // of a single point, so the camera centres on it.
                   val cu = CameraUpdateFactory.newLatLngBounds(bounds, 0)
                   mMap.moveCamera(cu)
               }
           }else{
               // Without a stored list the empty view stands in for the list.
               lstVehicle.setEmptyView(findViewById(R.id.emptyVehicleList))
           }
       } catch (e: Exception) {
           println("Exception occurred: $e")
       }
    }
     // Show the vehicle counts from the dashboard on the vehicle screen
     fun setVehicleCount(){
        try{
            val dashBoardView = SharedUtilityFunctions.dashBoardView
            if (dashBoardView != null) {
                txtdelVehcount.setText(dashBoardView.o_disconnected_devices.toString())
                txtIdlVehcount.setText(dashBoardView.o_idling.toString())
                txtstopVehcount.setText(dashBoardView.o_stopped_vehicles.toString())
                txtmovVehcount.setText(dashBoardView.o_moving_vehicles.toString())
                VehiclesCnt.setText(dashBoardView.o_no_of_vehicles.toString())
            }
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

   fun initMapFragment() {
      try{
          // getMapAsync calls onMapReady on the main thread once the map exists; until then mMap
          // is unset.
          val mapFragment = supportFragmentManager.findFragmentById(R.id.map_track) as SupportMapFragment
          mapFragment.getMapAsync(this) // Callback will be triggered here
      } catch (e: Exception) {
          println("Exception occurred: $e")
      }
    }
    // Create Map when map fragment ready
    override fun onMapReady(googleMap: GoogleMap) {
       try{
           mMap = googleMap
           if(trafficEnabled=="Y"){
               mMap.isTrafficEnabled=true
           }else{
               mMap.isTrafficEnabled=false
           }
           mMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener{
               override fun onMarkerClick(marker: Marker): Boolean {
                   onPinClicked(marker)
                   // False lets the map also run its default marker behaviour; onPinClicked has
                   // already started the next screen by then.
                   return false
               }
           });
           mMap.uiSettings.isZoomControlsEnabled = true
           if(SharedUtilityFunctions.currentUser != null){
               populateVehicleList()
           }else {
               startScreens()
           }
       } catch(e: Exception){
           println("Exception occurred: $e")
       }
    }

    /**
     * Only switches visibility and toggle styling; it does not reload, which is why selectListMap
     * follows it with a fetch.
     */
    fun showListMap(proc:Boolean){
        try{
            islistview = proc
            if(islistview){
                txt_list.setTextColor(ContextCompat.getColor(this, R.color.colorLightBlackText))
                txt_map.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                img_list.setImageResource(R.drawable.ic_list)
                img_map.setImageResource(R.drawable.ic_map_location)
                map_track.visibility = View.GONE
                pullToRefresh.visibility = View.VISIBLE
                lstVehicle.visibility = View.VISIBLE
                ll_map_region.visibility = View.GONE
            }else{
                txt_list.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                txt_map.setTextColor(ContextCompat.getColor(this, R.color.colorLightBlackText))
                img_list.setImageResource(R.drawable.ic_list_gray)
                img_map.setImageResource(R.drawable.ic_map_location_black)
                pullToRefresh.visibility = View.GONE
                lstVehicle.visibility = View.GONE
                ll_map_region.visibility = View.VISIBLE
                map_track.visibility = View.VISIBLE
            }
        }catch(e: Exception){
            println("Exception occurred: $e")
        }
    }
    // Fill the vehicle list based on the filter type
    fun fillVehicles() {
        try {
            imgBlankSlate.visibility = View.VISIBLE
            txtBlankSlateText.text = ""
            // Hide the title bar
            tb_titleVehicles.visibility = View.GONE
            // All tiles are reset first so only the tile picked below keeps the highlight.
            setVehicleCountTextColour()

            // Show the vehicle counts from the dashboard on the vehicle screen
            setVehicleCount()
            // Puts the view model's latest dashboard into the global store for other screens.
            SharedUtilityFunctions.dashBoardView = viewModelVehicleService.dashBoardView.value
            val dashBoardView = viewModelVehicleService.dashBoardView.value
            // Pick the vehicle list for the selected filter
            if(dashBoardView != null) {
                // The grey filter keeps rows whose disconnected text is empty, while blue, green
                // and red match by substring. A row whose text is "green" shows under green and
                // under All but not under grey.
                if (FilterType == "grey") {
                    titledelayed.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                    txtdelVehcount.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorTextLightBlack
                        )
                    )
                    this.vehicleList =
                        dashBoardView.o_report?.filter { isList -> isList.disconnected.toString() == "" }
                            ?.toList()
                    blank = "grey"
                    blankMsg =
                        resources.getString(R.string.lang_blankslate_dash1)
                } else if (FilterType == "blue") {
                    titleIdling.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                    txtIdlVehcount.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorTextLightBlack
                        )
                    )
                    this.vehicleList = dashBoardView.o_report?.filter { isList ->
                        isList.disconnected.contains(
                            "blue"
                        )
                    }?.toList()
                    blank = "blue"
                    blankMsg =
                        resources.getString(R.string.lang_blankslate_dash3)
                } else if (FilterType == "green") {
                    titleMoving.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                    txtmovVehcount.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorTextLightBlack
                        )
                    )
                    this.vehicleList = dashBoardView.o_report?.filter { isList ->
                        isList.disconnected.contains(
                            "green"
                        )
                    }?.toList()
                    blank = "green"
                    blankMsg =
                        resources.getString(R.string.lang_blankslate_dash4)
                } else if (FilterType == "red") {
                    titleStopped.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                    txtstopVehcount.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorTextLightBlack
                        )
                    )
                    this.vehicleList =
                        dashBoardView.o_report?.filter { isList -> isList.disconnected.contains("red") }
                            ?.toList()
                    blank = "red"
                    blankMsg =
                        resources.getString(R.string.lang_blankslate_dash2)
                } else {
                    titleVehicles.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                    VehiclesCnt.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorTextLightBlack
                        )
                    )
                    // All uses the report list unfiltered. When the dashboard is null, vehicleList
                    // keeps whatever an earlier call left in it.
                    this.vehicleList = dashBoardView.o_report
                    blank = "all"
                    blankMsg = resources.getString(R.string.lang_no_veh_balnkslate)
                }
            }
            // If the service returns no results, vehicle.count would be 0 and it displays the blank slate.
            val vehicleList = this.vehicleList
            // A null or empty subset goes to noVehicle; for example, choosing red when nothing is
            // stopped shows the stopped blank slate.
            if (vehicleList != null && vehicleList.count() > 0) {
                if(islistview){
                    // The adapter and both listeners are rebuilt on every fill, so an old listener
                    // never outlives a refresh.
                    adpt=VehicleListAdapter(this,vehicleList)
                    lstVehicle.adapter=adpt
                    lstVehicle.visibility=View.VISIBLE
                    // handling vehicle list click
                    lstVehicle.onItemClickListener = object :AdapterView.OnItemClickListener{
                        override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                            // The tapped vehicle, its odometer and its type are stored globally
                            // for the next screen to read, then this screen is finished before the
                            // vehicle info screen starts.
                            var lv: VehicleListView = lstVehicle.getItemAtPosition(i) as VehicleListView;
                            SharedUtilityFunctions.gCurrentVehicle = lv;
                            SharedUtilityFunctions.gOdometer = lv.odometer_reading;
                            SharedUtilityFunctions.vehicleType = lv.vehicleType;
                            val intent = Intent(this@VehicleList, VehicleInfoInit::class.java)
                            finish();
                            startActivity(intent)
                            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                        }
                    }
                    lstVehicle.setOnScrollListener(object :AbsListView.OnScrollListener{
                        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                            // A fling re-checks the bottom bar with the count of rows on screen;
                            // onScroll below repeats the check on every scroll step.
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                                var intabsListViewfc = view?.childCount
                               if (intabsListViewfc != null) {
                                   isShowBottomView(intabsListViewfc)
                               }
                            }
                        }

                        override fun onScroll(
                            view: AbsListView?,
                            firstVisibleItem: Int,
                            visibleItemCount: Int,
                            totalItemCount: Int
                        ) {
                            var intabsListViewfc = view?.childCount
                            if (intabsListViewfc != null) {
                                isShowBottomView(intabsListViewfc)
                            }
                        }
                    })
                }else{
                    val builder = LatLngBounds.Builder()
                    // Markers from the previous fill are removed before the new set is placed.
                    clearMap()
                    imgBlankSlate.visibility = View.GONE
                    txtBlankSlateText.text = ""
                    map_track.visibility = View.VISIBLE
                    lstVehicle.visibility = View.GONE
                    vehicleList?.forEach {
                        val latLng = LatLng(it.latitude, it.longitude)
                        // A flat marker lies against the map surface, so it turns and tilts with
                        // the camera.
                        myVehicle = mMap.addMarker(MarkerOptions().position(latLng).flat(true))!!
                        myVehicle.title = it.vehicleName
                        myVehicle.snippet = it.plateNumber
                        myVehicle.tag = it

                        if (!myVehicle.isVisible) {
                            myVehicle.isVisible = true
                        }
                        val iconFactory = IconGenerator(this)

                        iconFactory.setBackground(null)
                        iconFactory.setContentView(setCustomMarker(it))
                        myVehicle.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                        myVehicle.setAnchor(0.5f, 0.5f);
                        myVehicle.snippet = it.vehicleID.toString()
                        builder.include(myVehicle.position)

                    }
                    // newLatLngBounds without a size needs the map laid out, so the camera move
                    // waits for onMapLoaded and then reads the bounds field as it stands.
                    bounds = builder.build()
                    mMap.setOnMapLoadedCallback(object :GoogleMap.OnMapLoadedCallback{
                        override fun onMapLoaded() {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0))
                        }
                    })
                }
            }else {
                noVehicle()
            }
            // The dialog closes one second after both the list and the map branches, and after the
            // empty branch too.
            dismissProgress()
        }catch(e: Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * With no stored list the adapter is cleared; with an empty list an adapter over no data is
     * set. The map is hidden and the list's empty view shows instead.
     */
    fun noVehicle(){
        try{
            adpt = if(vehicleList == null) null else VehicleListAdapter(this, null)
            lstVehicle.adapter = adpt
            lstVehicle.setEmptyView(findViewById(R.id.emptyVehicleList))
            txtBlankSlateText.text = blankMsg
            map_track.visibility = View.GONE
            ll_map_region.visibility = View.GONE
            lstVehicle.visibility = View.VISIBLE
            // Blank slate image for the selected filter
            if (blank.equals("grey") ){
                imgBlankSlate.setImageResource(R.drawable.ic_disconnected)
            }else if(blank.equals("blue")){
                imgBlankSlate.setImageResource(R.drawable.ic_idle)
            }else if (blank.equals("green")){
                imgBlankSlate.setImageResource(R.drawable.ic_moving)
            }else if(blank.equals("red")){
                imgBlankSlate.setImageResource(R.drawable.ic_stopped)
            }
        }
        catch(e: Exception) {
            println("Exception occurred: $e")
        }
    }
    // Reset the status title and count text colours
    fun setVehicleCountTextColour(){
        try{
            // The bottom bar is shown again on every refill; isShowBottomView may hide it after
            // scrolling.
            ll_bottom_button.visibility = View.VISIBLE
            titledelayed.setTextColor(ContextCompat.getColor(this, R.color.colorVehStatusTxt))
            titleVehicles.setTextColor(ContextCompat.getColor(this, R.color.colorVehStatusTxt))
            titleMoving.setTextColor(ContextCompat.getColor(this, R.color.colorVehStatusTxt))
            titleStopped.setTextColor(ContextCompat.getColor(this, R.color.colorVehStatusTxt))
            titleIdling.setTextColor(ContextCompat.getColor(this, R.color.colorVehStatusTxt))
            VehiclesCnt.setTextColor(ContextCompat.getColor(this, R.color.colorVehStatusVal))
            txtmovVehcount.setTextColor(ContextCompat.getColor(this, R.color.colorVehStatusVal))
            txtstopVehcount.setTextColor(ContextCompat.getColor(this, R.color.colorVehStatusVal))
            txtIdlVehcount.setTextColor(ContextCompat.getColor(this, R.color.colorVehStatusVal))
            txtdelVehcount.setTextColor(ContextCompat.getColor(this, R.color.colorVehStatusVal))
        }catch(e: Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Removes every marker from the map along with the contents of the two position lists.
     */
    fun clearMap() {
       try{
           mMap.clear()
           if(navPos != null){
               navPos!!.clear()
           }
           if (lstVehicleLocators != null) {
               lstVehicleLocators!!.clear()
           }
       } catch (e: Exception) {
           println("Exception occurred: $e")
       }
    }
   /**
    * Builds the view IconGenerator turns into a marker icon. The layout is inflated against
    * map_track only for layout parameters and is never attached to it.
    */
   fun setCustomMarker(vl: VehicleListView): View {
       val inflater = LayoutInflater.from(this)
       val view = inflater.inflate(R.layout.marker_layout, map_track, false)
      try {
          val textView = view.findViewById<TextView>(R.id.txt_marker)
          val imageView = view.findViewById<ImageView>(R.id.img_marker)
          val ll_background = view.findViewById<LinearLayout>(R.id.ll_background)
          // Example: name "Van 7" and speed 42.0 give the label "Van 7 (42.0 km/hr)".
          var txt_speed: String = " (" + vl.speed + " km/hr)"
          textView.text = vl.vehicleDisplayName + txt_speed
          // setVehicleImage must run before the background line below, because it sets strColor as
          // well as returning the icon.
          imageView.setImageResource(
              setVehicleImage(
                  vl.angle, vl.disconnected,
                  vl.speed, vl.parkfence, vl.ignitionOn, vl.vehicleType
              )
          )

          (ll_background!!.background as GradientDrawable).setColor(Color.parseColor(strColor))
          // The icon turns by the vehicle's heading in degrees, clockwise from the icon's drawn
          // direction.
          imageView.rotation = vl.angle.toFloat()
      } catch (Ex: Exception) {
          println("Exception occurred: $Ex")
      }
       return view
   }
    /**
     * Returns a drawable resource ID for the vehicle type and, as a side effect, sets strColor for
     * the marker background.
     */
    fun setVehicleImage(
        angle: Double,
        disconnected: String,
        speed: Double,
        parkfence: String?,
        ignitionOn: String?,
        vehicleType: String
    ): Int {
        isParkEnabled="X"
        var veh_icon: Int=0
        try{
            // Marker colour is grey when the status is empty or contains grey
            var color = "#26545454"
            // An empty status or one containing "grey" keeps the first colour. Otherwise blue is
            // tested before green and red, so text containing both "blue" and "red" takes the blue
            // colour, and text containing none keeps the first colour.
            if (!disconnected.isEmpty() && !disconnected.contains("grey")) {
                if (disconnected.contains("blue")) {
                    // Idling vehicle colour
                    color = "#405acaec"
                } else if (disconnected.contains("green")) {
                    // Moving vehicle colour
                    color = "#26038a29"
                } else if(disconnected.contains("red")) {
                    // Stopped vehicle colour
                    color = "#26fe0000"
                }
            }
            strColor = color
            // Icon named after the vehicle type, falling back to the arrow icon
            veh_icon = this.getResources().getIdentifier(vehicleType.replace(" ","_").lowercase(Locale.getDefault())+"_vehicle","drawable",this.getPackageName())
            if(veh_icon ==0){
                veh_icon = this.getResources().getIdentifier("arrow_vehicle","drawable",this.getPackageName())
            }
      }
      catch(e: Exception) {
          println("Exception occurred: $e")
      }
        return veh_icon
    }
    // Get bitmap from view
    private fun getBitmapFromView(view: View): Bitmap? {
        var returnedBitmap: Bitmap? = null
        var canvas: Canvas? = null
        try{
            // Define a bitmap with the same size as the view
            returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)
            // Bind a canvas to it
            if(returnedBitmap != null){
                canvas = Canvas(returnedBitmap);
            }
            // Get the view's background
            val bgDrawable = view.getBackground();
            if (bgDrawable != null) {
                // has background drawable, then draw it on the canvas
                if (canvas != null) {
                    bgDrawable.draw(canvas)
                }
            } else{
                // does not have background drawable, then draw a transparent background on the canvas
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT)
                }
            }
            view.draw(canvas)
        } catch (e: Exception){
            println("Exception occurred: $e")
        }
       return returnedBitmap
    }

    // Horizontal scrolling
    fun movehorizontalscroll(){
        try{
            hsroll_Vehicles.post(object :Runnable{
                override fun run() {
                    if (FilterType == "grey" || FilterType == "blue")
                        // Scroll positions are clamped, so passing the view's right edge reaches
                        // the far end where the grey and blue tiles sit; red scrolls to the stop
                        // count, and other filters leave the strip where it is.
                        hsroll_Vehicles.smoothScrollTo(hsroll_Vehicles.right, hsroll_Vehicles.bottom)
                    else {
                        if (FilterType == "red")
                            hsroll_Vehicles.smoothScrollTo(
                                txtstopVehcount.left,
                                hsroll_Vehicles.bottom
                            )
                    }
                }
            })
        }catch(e: Exception) {
            println("Exception occurred: $e")
        }
    }
    // ll_delVehicles Onclick listener
    fun llDelVehiclesClick() {
        try {
            if (searchView != null)
                searchView!!.setQuery("", false)
            SharedUtilityFunctions.veh_filtertype = "grey"
            FilterType = "grey"
            populateVehicleList()

        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }
    // ll_idleVehicles Onclick listener
    fun llIdleVehiclesClick() {
        try {
            if (searchView != null)
                searchView!!.setQuery("",false)
            SharedUtilityFunctions.veh_filtertype = "blue"
            FilterType = "blue"
            populateVehicleList()
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }
    // ll_stopVehicles Onclick listener
    fun llStopVehiclesClick() {
        try {
            if (searchView != null)
            searchView!!.setQuery("",false)
            SharedUtilityFunctions.veh_filtertype = "red"
            FilterType = "red"
            populateVehicleList()
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }
    // ll_movVehicles Onclick listener
    fun llMovVehiclesClick() {
        try {
            if (searchView != null)
                searchView!!.setQuery("",false)
            SharedUtilityFunctions.veh_filtertype = "green"
            FilterType = "green"
            populateVehicleList()
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }
    // ll_totVehicles Onclick listener
    fun llTotVehiclesClick() {
        try {
            if(searchView !== null)
                searchView!!.setQuery("",false)
            FilterType = "All"
            SharedUtilityFunctions.veh_filtertype = "All"
            populateVehicleList()
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }
    // btnmapinfo Onclick listener
    fun btnmapinfoClick() {
        try{
            // showing alert
            val types = arrayOf(resources.getString(R.string.lang_street), resources.getString(R.string.lang_satellite))
            val aDialog = android.app.AlertDialog.Builder(this)
            aDialog.setTitle(resources.getString(R.string.lang_maptype))
            aDialog.setItems(types,DialogInterface.OnClickListener { dialog, which ->
                changeMapType(which)
            } )
            aDialog.show()
        }
        catch(e: Exception) {
            println("Exception occurred: $e")
        }
    }
    //changing google map view basedon hybrid and normal view
    fun changeMapType(opt:Int){
        try{
            if (opt == 0){
                // setting the map type to normal
                mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            }else if (opt == 1){
                // setting the map type to hybrid
                mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            }
        }catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }
    // Pull to refresh, reloads only in list view
    fun onPulltoRefresh() {
        try{
            if(islistview) {
                populateVehicleList()
            }
        }catch(e: Exception){
            println("Exception occurred: $e")
        }
    }

    /**
     * The dialog is shown before the network check. When offline, NoInternetPage replaces this
     * screen; when online, the result comes back through the observer into fillVehicles, which
     * closes the dialog. Exceptions here are discarded without printing.
     */
    fun populateVehicleList(){
        try{
            var msg = resources.getString(R.string.lang_fetching)
            showProgress(msg)
            if(!GeneralUtil.isNetworkAvailable(this)){
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }else{
                viewModelVehicleService.getDashBoard()
            }
        }catch(e: Exception){

        }
    }

    /**
     * The mode is switched before fetching so the rendering that follows uses the new mode.
     */
    private fun selectListMap(islist: Boolean) {
        try{
           showListMap(islist)
            populateVehicleList()
        }catch(e: Exception){
            println("Exception occurred: $e")
        }
    }

    /**
     * With the map privilege the vehicle info screen opens only when the info privilege is also
     * held; without the map privilege, the info privilege chooses between the info screen and the
     * dashboard.
     */
    fun onListViewPlayLiveClick(){
        try{
            if (SharedUtilityFunctions.hasPrivilege(MenuTypes.mMapview)) {
                if (SharedUtilityFunctions.hasPrivilege(MenuTypes.mVehicleInfo)) {
                    intent = Intent(this, VehicleInfoInit::class.java)
                }
            } else if (SharedUtilityFunctions.hasPrivilege(MenuTypes.mVehicleInfo)) {
                intent = Intent(this, VehicleInfoInit::class.java)
            } else {
                intent = Intent(this, Dashboard::class.java)
            }
            startActivity(intent)
            finish()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * With the map and history privileges, a screen opened from history goes back to the trip list
     * and any other origin opens trip options marked with origin "LIST". With the map privilege
     * but not history, nothing happens. Without the map privilege, the info privilege picks
     * between vehicle info and the dashboard.
     */
    fun onListViewPlayHistoryClick(){
        try{
            if (SharedUtilityFunctions.hasPrivilege(MenuTypes.mMapview)) {
                if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sMapHistory)) {
                    if (origin == "HISTORY"){
                        intent = Intent(this, TripHistoryList::class.java)
                    } else {
                        intent = Intent(this, TripHistoryOptions::class.java)
                        intent.putExtra("EXTRA_ORIGIN", "LIST")
                    }
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
            } else {
                if (SharedUtilityFunctions.hasPrivilege(MenuTypes.mVehicleInfo)) {
                    intent = Intent(this, VehicleInfoInit::class.java)
                } else {
                    intent = Intent(this, Dashboard::class.java)
                }
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Removes the stored "location_curr" preference, then opens the screen named by origin. An
     * unknown or missing origin falls to the vehicle info screen or the dashboard, depending on
     * privilege.
     */
    fun onListViewFrontClick() {
        try{
            val sharedPreferences: SharedPreferences =
                getSharedPreferences(
                    ConstantValues.PREF_DEFAULT,
                    ConstantValues.PRIVATE_MODE
                );
            val editor: SharedPreferences.Editor = sharedPreferences.edit();
            editor.remove("location_curr")
            editor.apply();
            when (origin) {
                "FUEL_ADD" -> {
                    intent = Intent(this, FuelLogAdd::class.java)
                }
                "SERVICE_ADD" -> {
                    intent = Intent(this, ServiceLogAdd::class.java)
                }
                "SERVICE_REMINDER" -> {
                    intent = Intent(this, ServiceReminderList::class.java)
                }
                "RENEWAL_REMINDER" -> {
                    intent = Intent(this, RenewalReminderList::class.java)
                }
                "ALERTS" -> {
                    intent = Intent(this, AlertsVehiclelist::class.java)
                }
                "INFOVIEW" -> {
                    intent = Intent(this, MapInfoLive::class.java)
                }
                "FENCE" -> {
                    intent = Intent(this, FenceList::class.java)
                }
                "HISTORY" -> {
                    intent = Intent(this, TripHistoryList::class.java)
                }
                else -> {
                    if (SharedUtilityFunctions.hasPrivilege(MenuTypes.mVehicleInfo)) {
                        intent = Intent(this, VehicleInfoInit::class.java)
                    } else {
                        intent = Intent(this, Dashboard::class.java)
                    }
                }
            }
            // Adds the clear-top and clear-task flags to the intent for the chosen screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (e: java.lang.Exception) {

        }
    }

    override fun onDestroy() {
        // The delayed dismiss and log-in start end with the screen.
        handler.removeCallbacksAndMessages(null)
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // super finishes this screen first; the chosen screen then opens, with "ALERTS" leading to
        // the password log-in screen here and not to the alerts list that the toolbar arrow opens.
        super.onBackPressed()
        if(back_click == "ALERTS"){
            intent = Intent(this, LoginPassword::class.java)
        } else if(back_click == "INFOVIEW"){
            intent = Intent(this, VehicleInfoInit::class.java)
        } else {
            intent = Intent(this, Dashboard::class.java)
        }
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Markers carry their VehicleListView in the tag set during placement; a marker without one
     * fails the cast and the exception is discarded.
     */
    fun onPinClicked(marker: Marker) {
        try {
            // Make the clicked vehicle the current one and open its screen
            val vl = marker.tag as VehicleListView
            // The odometer is reset before being copied from the new current vehicle, so no value
            // from an earlier vehicle stays if the reading is null.
            SharedUtilityFunctions.gOdometer = 0.0
            SharedUtilityFunctions.gCurrentVehicle = vl
            SharedUtilityFunctions.gOdometer = SharedUtilityFunctions.gCurrentVehicle?.odometer_reading

            if (SharedUtilityFunctions.hasPrivilege(MenuTypes.mVehicleInfo)) {
                intent = Intent(this, VehicleInfoInit::class.java)
            } else {
                intent = Intent(this, Dashboard::class.java)
            }
            startActivity(intent)
            finish()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (e: Exception) {

        }

    }
    /**
     * Runs when no user is logged in. When offline it opens NoInternetPage; otherwise it loads the
     * saved language and country code (defaulting to "GB") into globals and chooses the next
     * screen from the saved login data.
     */
    fun startScreens(){
        try{
            if (!GeneralUtil.isNetworkAvailable(this)){
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }else{
                val sharedPreferences = getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)

                // Check language
                val sharedPreferencesLang = getSharedPreferences(ConstantValues.PREF_LANG, ConstantValues.PRIVATE_MODE)
                var currLang = sharedPreferencesLang.getString("lang", "")
                SharedUtilityFunctions.lang = currLang
                SharedUtilityFunctions.langCountryCode =
                    sharedPreferencesLang.getString("countrycode", "GB")
                val stringAccpast = sharedPreferences.getString("userinfo", "")
                val stringAccOrg = sharedPreferences.getString("accorg", "")
                if (!stringAccpast.isNullOrEmpty()) {
                    // Saved login data is "name~password"; "a~b" splits into exactly two parts and
                    // opens the launcher with both plus the stored organisation code. Any other
                    // shape, such as "a" or "a~b~c", is cleared and the user goes to the user-name
                    // log-in screen.
                    if (stringAccpast.split("~").size == 2) {
                        val arrloginInfo = stringAccpast.split("~".toRegex()).toTypedArray()
                        intent = Intent(this, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", arrloginInfo[0])
                        intent.putExtra("EXTRA_PASSWORD", arrloginInfo[1])
                        intent.putExtra("EXTRA_ORG_CODE", stringAccOrg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        val editor = sharedPreferences.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // Check language
                    if (currLang.isNullOrEmpty()) {
                        val editor = sharedPreferencesLang.edit()
                        val lang = Locale.getDefault().language
                        if ((lang == "ar") || (lang == "fr") || (lang == "es") || (lang == "zh")) {
                            editor.putString("lang", lang);
                            editor.apply();
                            editor.commit();
                            SharedUtilityFunctions.lang = lang
                        } else {
                            editor.putString("lang", "en");
                            editor.apply();
                            editor.commit();
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    // The move to log-in waits one second on the handler; onDestroy removes it if
                    // the screen closes first.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        }catch(e: Exception){
            println("Exception occurred: $e")
        }
    }
    /**
     * Builds a locale from the saved language (defaulting to "en") and country code, makes it the
     * JVM default, and returns a context whose resources resolve in that locale.
     */
    private fun updateResources(context: Context): Context {
        val language = SharedUtilityFunctions.lang ?: "en";
        val locale = Locale(language, SharedUtilityFunctions.langCountryCode)
        Locale.setDefault(locale)
        val resources: Resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * Runs before onCreate, so the layout and every string lookup already use the chosen language.
     * A saved language wins; otherwise a device language of ar, fr, es or zh is used with the
     * device country, and any other falls to "en" with "GB". Example: a German device gets "en"
     * and "GB".
     */
    override fun attachBaseContext(base: Context?) {
        if (base != null) {
            val sharedPreferences: SharedPreferences = base.getSharedPreferences(
                ConstantValues.PREF_LANG,
                ConstantValues.PRIVATE_MODE
            )
            var lang = sharedPreferences?.getString("lang", "")
            if (lang != "") {
                SharedUtilityFunctions.lang = lang;
                SharedUtilityFunctions.langCountryCode = sharedPreferences.getString("countrycode", "")
            } else {
                lang = Locale.getDefault().language
                if ((lang == "ar") || (lang == "fr") || (lang == "es") || (lang == "zh")) {
                    SharedUtilityFunctions.lang = lang;
                    SharedUtilityFunctions.langCountryCode = Locale.getDefault().country;
                } else {
                    SharedUtilityFunctions.lang = "en";
                    SharedUtilityFunctions.langCountryCode = "GB"
                }

                val editor = sharedPreferences?.edit()
                editor?.putString("lang", SharedUtilityFunctions.lang)
                editor?.putString("countrycode", SharedUtilityFunctions.langCountryCode)
            }
        }
        super.attachBaseContext(base?.let { updateResources(it) })
    }
}
