/*
 * Lets the user place a point on a map, name it, pick a category and radius, and save it as a
 * point of interest through the VehicleService view model. onCreate checks the private token. With
 * a token it observes the view model's name and save results, asks for fine location permission
 * and shows a progress dialog. It then either requests a name for coordinates passed in by an
 * INFOVIEW caller or waits for a network fix, and attaches the map a second later. A fix goes from
 * networkLocationListener through onConnected into lat and lon, a marker, and a name request whose
 * answer fills the address field. The category list and the map picker both report back through
 * resultLauncher into doOnActivityResult, and without a token the screen hands off to the launcher
 * or login screens.
 */
package com.map.avlview.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.ui.IconGenerator
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.VehicleService

import java.util.Locale

/**
 * The activity is its own map callback, so onMapReady receives the map. It is also a
 * LocationListener, and its onLocationChanged only stores the fix without marking it.
 */
class AddPlace : AppCompatActivity(), OnMapReadyCallback, LocationListener {

    //region Variables

    lateinit var edt_poiname: EditText
    lateinit var edt_poiname_addr :EditText
    lateinit var edt_poiCategory : EditText
    lateinit var fabDone: FloatingActionButton
    lateinit var btn_updateLoc:Button
    lateinit var fusedLocationClient: FusedLocationProviderClient
    lateinit var locationManager: LocationManager
    /**
     * Stays false until SetUpMapWithPermission finds fine location already granted;
     * getCurrentLocation does nothing while it is false.
     */
    var allPermissionsGranted: Boolean = false
    /**
     * Written by both location listeners; onConnected falls back to it when the fused provider has
     * no last location.
     */
    lateinit var mCurrentLocation: Location
    lateinit var ll_map_locator: LinearLayout
    lateinit var img_maplocator: ImageView
    /**
     * Holds the dialog from the latest showProgress call so that dismissProgress can close it.
     */
    lateinit var dialog: AlertDialog
    /**
     * Assigned only in onMapReady, so markOnMap and updateCameraPosition can draw only after the
     * map is ready.
     */
    lateinit var mMap: GoogleMap
    lateinit var map_track: ViewGroup
    /**
     * The radius dot and the distance label from the last markOnMap call, kept so the next call
     * can remove them before adding new ones.
     */
    var rad_icon: Marker? = null
    var txt_icon: Marker? = null
    lateinit var myLocation: LatLng
    private val viewModel: VehicleService by viewModels()
    /**
     * Main-looper handler for every delayed step except the label in markOnMap; onDestroy clears
     * all of its pending callbacks.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * "INFOVIEW" means the caller passed coordinates; the value also decides whether back returns
     * a result or opens FenceList.
     */
    var origin = ""
    var gparent = ""
    /**
     * latstr and lonstr keep the raw extras that getLocation sends. lat and lon stay null until a
     * position is known, and fabDone treats 0.0 as no position.
     */
    var latstr = ""
    var lonstr = ""
    var lat: Double? = null
    var lon : Double? = null
    /**
     * Last location name, from the view model or from the map picker; it is written back into the
     * address field.
     */
    var place: String? = ""
    /**
     * Empty until a category is chosen; while it is empty, fabDone opens the category list instead
     * of saving.
     */
    var poitype_id: String? = ""
    var poitype_name :String? = ""
    var poiLocationName = ""
    var mLocationRequest: LocationRequest? = null
    /**
     * Only fine location is requested, and the permission checks read it as PermissionSet[0].
     */
    val PermissionSet = listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    val INTERVAL: Long = 10000 //10 seconds
    val FASTEST_INTERVAL: Long = 5000 // 5 seconds
    /**
     * Radius in meters. It sizes the map circle, places the dot, fills the label and is sent with
     * saveAsPOI; the map picker can replace it through EXTRA_RAD.
     */
    var radius=30.0

    // Takes a single network fix, then marks it on the map
    val networkLocationListener: LocationListener = object : LocationListener {
        // Stores only the first network fix and then unregisters this listener. onConnected marks
        // the fused provider's last location, or this fix when the provider has none.
        override fun onLocationChanged(location: Location) {
            try {
                mCurrentLocation = location
                onConnected()
                locationManager.removeUpdates(this)
            } catch (e: Exception) {}
        }
    }

    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come before initControls so its findViewById calls find views.
        // initControls must run before the lat/lon check because it reads the INFOVIEW extras into
        // lat and lon. initObserve runs before any name request so that its answer is observed.
        try {
            //region set layout direction
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_add_place)
            //endregion

            //region init location manager
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            //endregion

            //region init controls
            initControls()
            //endregion

            //region check pvt token
            if (SharedUtilityFunctions.pvtToken != "") {
                //region init observe
                initObserve()
                //endregion

                //region init location client
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
                //endregion

                //region create location request
                createLocationRequest()
                //endregion

                //region set up map with permission
                SetUpMapWithPermission()
                //endregion

                //region show progress dialog
                val msg=resources.getString(R.string.lang_fetching)
                // The dialog stays up until updateCameraPosition dismisses it after a marker is
                // drawn, or until permission is refused. For example, INFOVIEW extras with both
                // lat and lon set lead to getLocation; any other case leads to getCurrentLocation.
                showProgress(msg)
                //endregion

                //region check latitude and longitude
                if (lat != null) {

                    //region check longitude
                    if (lon != null)
                    {
                        //region get location
                        getLocation()
                        //endregion
                    } else {
                        //region get current location
                        getCurrentLocation()
                        //endregion
                    }
                    //endregion

                } else {

                    //region get current location
                    getCurrentLocation()
                    //endregion

                }
                //endregion

                //region init map fragment
                handler.postDelayed({
                    // The map is attached one second later. onMapReady then marks any point
                    // already known, and onDestroy cancels this step if the screen closes first.
                    initMapFragment()
                }, 1000)
                //endregion

            } else {

                //region start screens
                startScreens()
                //endregion

            }
            //endregion

        }catch (e:Exception){}
    }

    //region Initialize controls
    fun initControls() {
        // Binds the toolbar, fields and listeners and reads the launch extras.
        // onRequestPermissionsResult calls it a second time, which re-reads the extras and re-sets
        // the listeners.
        try{
            val toolbar = findViewById<Toolbar>(R.id.toolbarAddPlace)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.title=""
            toolbar.subtitle=""
            toolbar.setNavigationOnClickListener(View.OnClickListener { toolbar_NavigationClick() })

            edt_poiname=findViewById(R.id.edt_poiname)
            edt_poiname_addr=findViewById(R.id.edt_poiname_addr)
            edt_poiCategory=findViewById(R.id.edt_poiCategory)
            fabDone=findViewById(R.id.fabDone)
            btn_updateLoc=findViewById(R.id.btn_updateLoc)
            ll_map_locator=findViewById(R.id.ll_map_locator)
            img_maplocator=findViewById(R.id.img_maplocator)
            map_track=findViewById(R.id.map_track)

            val intent: Intent = intent
            val bundle: Bundle? = intent.extras
            if (bundle != null) {
                // The template turns a missing extra into the text "null", so origin and gparent
                // are never null.
                origin = "${bundle.get("EXTRA_ORIGIN")}"
                gparent = "${bundle.get("EXTRA_GP")}"
                if (origin == "INFOVIEW"){
                    latstr = bundle.get("EXTRA_LAT").toString()
                    lat = latstr.toDouble()
                    lonstr = bundle.get("EXTRA_LON").toString()
                    lon = lonstr.toDouble()
                }
            }

            edt_poiCategory.setOnClickListener(View.OnClickListener { edtPoiCategory_Click() })
            btn_updateLoc.setOnClickListener(View.OnClickListener { btnUpdateLoc_Click() })
            // Tapping the address field does the same as the update button: it opens the map
            // picker.
            edt_poiname_addr.setOnClickListener(View.OnClickListener { btnUpdateLoc_Click() })
            fabDone.setOnClickListener(View.OnClickListener { fabDone_Click() })

        }catch (e:Exception){
        }
    }
//endregion

    fun initObserve(){
        //region place name
        viewModel.run {
            //region Get google location name detail
            getStrLocationName().observe(this@AddPlace, androidx.lifecycle.Observer {
                // A non-null name is stored in place and shown in the address field. Updates
                // registered to the activity's own listener are removed.
                if (it != null) {
                    place = it
                    locationManager.removeUpdates(this@AddPlace)
                    edt_poiname_addr!!.setText(it)
                }
            })
            //endregion
        }
        //endregion

        //region save poi
        viewModel.run {
            //region response of save poi
            getStrSavePoi().observe(this@AddPlace, androidx.lifecycle.Observer {
                // Three answers are handled: "way_point_exists" shows the duplicate alert, "E"
                // shows the error alert, and "S" closes the screen without setting a result. Any
                // other value is ignored.
                if(it!=null){
                    if(it=="way_point_exists"){
                        val title =  resources.getString(R.string.lang_mapviewspot)
                        val msg=resources.getString(R.string.lang_fencemap_duplicate)
                        val btn =  resources.getString(R.string.lang_ok)
                        GeneralUtil.Factory.ShowAlertDialogOnError(this@AddPlace,
                            title,msg,btn)
                    }else  if(it=="E"){
                        val title =  resources.getString(R.string.lang_mapviewspot)
                        val msg=resources.getString(R.string.lang_fencemap_error)
                        val btn =  resources.getString(R.string.lang_ok)
                        GeneralUtil.Factory.ShowAlertDialogOnError(this@AddPlace,
                            title,msg,btn)
                    }else  if(it=="S"){
                        if(origin=="INFOVIEW")
                        {
                            finish()
                        }else{
                            finish()
                        }
                    }
                }
            })
            //endregion
        }
        //endregion
    }

    //region Action on Toolbar_navigationClick
    fun toolbar_NavigationClick() {
        try{
            val intent: Intent = getIntent()
            // Reads the current intent, which the click handlers may have replaced. toString turns
            // a missing extra into the text "null", so origin is then not "INFOVIEW".
            origin = intent.getStringExtra("EXTRA_ORIGIN").toString()
            if(origin=="INFOVIEW"){
                // The launching intent is handed back as the result data, and
                // both branches do the same.
                setResult(RESULT_OK,intent)
                finish()
            }else{
                setResult(RESULT_OK,intent)
                finish()
            }
        }catch (e:Exception){}
    }
//endregion

    //region Location methods

    //region create location request
    fun createLocationRequest() {
        try{
            // Builds a high-accuracy request with a 10 s interval and a 5 s fastest interval and
            // keeps it in mLocationRequest.
            mLocationRequest = LocationRequest()
            // Sets the desired interval for
            // active location updates.
            // This interval is
            // inexact. You may not receive updates
            // at all if no location sources are available, or
            // you may receive them slower than requested.
            // You may also receive updates faster than
            // requested if other applications are requesting
            // location at a faster interval.
            mLocationRequest?.setInterval(INTERVAL)

            // Sets the fastest rate for active location updates.
            // This interval is exact, and your application will never
            // receive updates faster than this value.
            mLocationRequest?.setFastestInterval(FASTEST_INTERVAL)

            mLocationRequest?.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        }catch (e:Exception){}
    }
//endregion

    //region show progress
    fun showProgress(msg: String) {
        try {
            // Every call replaces the dialog reference, so dismissProgress closes only the dialog
            // shown last.
            dialog = GeneralUtil.Factory.setProgressDialog(this, msg)
            dialog.show()
        } catch (e: Exception) {
        }
    }
//endregion

    //region dismiss progress
    private fun dismissProgress() {
        try {
            // Closes the dialog one second later through handler, so onDestroy cancels a close
            // that is still pending.
            handler.postDelayed({ dialog.dismiss() },1000)
        } catch (e: Exception) { }
    }
//endregion

    //region Ask the user to change settings
    fun showEnableLocationSetting() {
        // Asks the settings client whether the device settings meet a high-accuracy request. When
        // they do not and the failure can be resolved, the system dialog is shown under request
        // code 999.
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val settingsBuilder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        val task: Task<LocationSettingsResponse> = LocationServices.getSettingsClient(this)
            .checkLocationSettings(settingsBuilder.build())
        task.addOnSuccessListener { locationSettingsResponse ->
            val state: LocationSettingsStates = locationSettingsResponse.locationSettingsStates
            val isGpsPresent = state.isLocationPresent
        }
        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: java.lang.Exception) {
                // Only a ResolvableApiException can show the settings dialog; other failures are
                // ignored.
                if (e is ResolvableApiException) {
                    try {
                        e.startResolutionForResult(this@AddPlace, 999)
                    } catch (ex: IntentSender.SendIntentException) {
                    }
                }
            }
        })
    }
//endregion

    //region Get current location
    fun getCurrentLocation() {
        try {
            // Without the permission flag nothing happens. Without a network the screen is
            // replaced by NoInternetPage. Otherwise the user is prompted when the network provider
            // is off, and isLocationSettingsEnabled starts waiting for it.
            if (allPermissionsGranted) {
                if (!GeneralUtil.Factory.isNetworkAvailable(this)) {
                    // This assigns the activity's own intent property, so later getIntent calls
                    // return this Intent.
                    intent = Intent(this, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                } else {
                    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        showEnableLocationSetting()
                    }
                    isLocationSettingsEnabled()
                }
            }
        }catch (e:Exception){}
    }
//endregion

    //region Check for location setting enabled/disabled
    fun isLocationSettingsEnabled() {
        // Polls every 3 s until the network provider is on, then registers networkLocationListener
        // for 5 s, 0 m updates. For example, if the user enables location 7 s in, the checks run
        // at 0, 3, 6 and 9 s, and the listener is registered at 9 s. onDestroy stops the polling.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                5000,
                0f,
                networkLocationListener
            )
        } else {
            handler.postDelayed({
                isLocationSettingsEnabled()
            }, 3000)
        }
    }
//endregion

    //endregion

    //region Map Methods

    //region Set up map with permission
    fun SetUpMapWithPermission() {
        try {
            // Only fine location is checked. The request uses code 0, and the answer arrives in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, PermissionSet[0]) == PackageManager.PERMISSION_GRANTED)
                allPermissionsGranted = true
            if (!allPermissionsGranted) {
                ActivityCompat.requestPermissions(this, PermissionSet.toTypedArray(), 0)
            }
        }catch (e:Exception){}
    }
//endregion

    //region Get google location method
    fun getLocation() {
        try {
            if (!GeneralUtil.Factory.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                // Sends the raw extra strings, not lat and lon. The name comes back through the
                // getStrLocationName observer in initObserve.
                viewModel.getGoogleLocationName(latstr, lonstr, this)
            }
        }catch (e:Exception){}
    }
//endregion

    //region Initialize Map Fragment
    fun initMapFragment() {
        try {
            // getMapAsync leads to onMapReady. If no fragment has this id, the !! throws and the
            // map never attaches.
            val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map_track) as SupportMapFragment?
            mapFragment!!.getMapAsync(this)
        }catch (e:Exception){}
    }
//endregion

    //region On map ready
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            mMap = googleMap
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
            mMap.uiSettings.isZoomControlsEnabled = false
            // With zoom gestures and controls off, the zoom is set only by updateCameraPosition.
            mMap.uiSettings.isZoomGesturesEnabled = false
            // INFOVIEW pre-marks its point; a fix that came before the map (lat set by
            // onConnected) is marked now. Otherwise marking waits for a fix through onConnected.
            if (origin == "INFOVIEW" || lat != null) {
                if (!place.isNullOrEmpty()) {
                    edt_poiname_addr!!.setText(place)
                }
                if (mMap != null) {
                    if (lat!=null && lon!=null)
                    {
                        // Marks a point that came from INFOVIEW extras or from a fix stored before
                        // the map was ready.
                        val latLng : LatLng? = LatLng(lat!!,lon!!)
                        if (latLng != null) {
                            markOnMap("My location", latLng)
                        }
                    }
                }
            }
        }catch (e:Exception){}
    }
//endregion


    //region Mark current location
    fun markOnMap(title: String, pos: LatLng) {
        // Draws a red draggable marker and a circle of radius meters around pos. It also adds a
        // dot on the circle's edge and, 500 ms later, a label with the rounded radius. For
        // example, a radius of 30 gives a 30 m circle and the label "30 mtr".
        try {
            val opt = MarkerOptions()
            opt.title(title)
            opt.position(pos)
            opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red))
            opt.draggable(true)
            mMap.addMarker(opt)
            // Moves the camera if needed; this is also where the progress dialog shown in onCreate
            // or fabDone_Click gets dismissed.
            updateCameraPosition(pos)
            val cir = CircleOptions()
            cir.center(pos)
            cir.radius(radius)
            cir.strokeWidth(1f)
            cir.strokeColor(Color.parseColor("#8C5882FA"))
            cir.fillColor(Color.parseColor("#8C5882FA"))
            mMap.addCircle(cir)
            // Removing the previous dot and label keeps only one of each after repeated calls.
            if(rad_icon!=null)
                rad_icon!!.remove()
            if(txt_icon!=null)
                txt_icon!!.remove()
            var radiusMarker: MarkerOptions? = MarkerOptions()
            val markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.circle)
            radiusMarker!!.icon(markerIcon)
            radiusMarker.draggable(false)
            // The dot sits radius meters from pos along a bearing just past due east, on the
            // circle's edge.
            val latLng = locationByRadius(pos, radius)
            radiusMarker!!.position(latLng)
            rad_icon= mMap.addMarker(radiusMarker)

            val iconGen= IconGenerator(this)

            // Uses a new Handler rather than the handler field, so onDestroy does not cancel this
            // label step.
            Handler(Looper.getMainLooper()).postDelayed(
                Runnable {
                    var txtMarker: MarkerOptions? = MarkerOptions()
                    iconGen.setBackground(null)
                    val bubbleView: View = setCustomMarker(radius)
                    // setCustomMarker inflates without attaching the view; this guard detaches the
                    // view if it has a parent before IconGenerator takes it.
                    if (bubbleView.getParent() != null) {
                        val parent = bubbleView
                            .getParent() as ViewGroup
                        parent.removeView(bubbleView)
                    }
                    // IconGenerator renders the view into a bitmap; with the background set to
                    // null, only the layout itself shows in the icon.
                    iconGen.setContentView(bubbleView)
                    txtMarker!!.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            iconGen.makeIcon()
                        )
                    )
                    txtMarker!!.position(latLng)
                    txt_icon= mMap.addMarker(txtMarker)
                },500
            )
        }catch (e:Exception){}
    }
//endregion

    //region Update camera position
    fun updateCameraPosition(pos: LatLng?) {
        // pos must not be null; a null throws at the !! before dismissProgress runs, and the
        // dialog then stays open.
        try {
            val point: Projection = mMap.getProjection()
            val curScreen: LatLngBounds = point.getVisibleRegion().latLngBounds
            // The camera animates over 3 s to zoom 15 only when the point is off screen; a point
            // already visible keeps the current zoom.
            if (!curScreen.contains(pos!!)) {
                val camPos = CameraPosition.Builder().target(pos).zoom(15f)
                    .build()
                val camUpd = CameraUpdateFactory.newCameraPosition(camPos)
                mMap.animateCamera(camUpd, 3000, null)
            }
            dismissProgress()
        }catch (e:Exception){}
    }
//endregion

    //region Get location by radius
    // Point at the given distance in meters from latlong, used for the radius label
    fun locationByRadius(
        latlong: LatLng,
        radius: Double
    ): LatLng {
        // Destination point on a sphere: angular distance d = radius / R, lat2 = asin(sin lat1 cos
        // d + cos lat1 sin d cos θ), and lon2 = lon1 + atan2(sin θ sin d cos lat1, cos d − sin
        // lat1 sin lat2). For example, 30 m at the equator gives d ≈ 4.71e-6 rad, a longitude
        // shift of about 0.00027° and a latitude shift of about −0.0000023°.
        val angularDistance = radius / 6372797.6 //earth radius in meters
        val lat = latlong.latitude * Math.PI / 180 //latitude in radians
        val lng = latlong.longitude * Math.PI / 180 //longitude in radians
        // A bearing of 90.5 degrees clockwise from north, so the point falls slightly south of due
        // east.
        val bearing = Math.toRadians(90.5)
        val latitude = Math.asin(
            Math.sin(lat) * Math.cos(angularDistance) + Math.cos(lat) * Math.sin(angularDistance) * Math.cos(bearing)
        )
        val longitude = lng + Math.atan2(
            Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(lat),
            Math.cos(angularDistance) - Math.sin(lat) * Math.sin(latitude)
        )
        // Converts the result from radians back to degrees for LatLng.
        return LatLng(latitude * 180 / Math.PI, longitude * 180 / Math.PI)
    }
//endregion

    //region Set custom marker
    fun setCustomMarker(radius:Double): View {
        val inflater = LayoutInflater.from(this)
        // map_track is passed as parent only for layout parameters; with attachToRoot false, the
        // view is not added to it.
        val markerView = inflater.inflate(R.layout.poi_radicon_layout, map_track, false)
        try {
            var txtDistance = markerView.findViewById<TextView>(R.id.txt_distance)
            // Math.round of a Double returns a Long, so 30.4 shows "30 mtr" and 30.5 shows "31
            // mtr".
            txtDistance!!.setText("${Math.round(radius).toString()} mtr")
        } catch (ex: Exception) {
        }
        return markerView
    }
//endregion

    //region On connected
    fun onConnected() {
        // Runs when networkLocationListener stores a fix. It marks the fused provider's last
        // location, or that fix, and requests a name for it.
        try {
            if ((ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED)
            ) {
                // Both fine and coarse location must be granted; otherwise the fix is neither
                // marked nor named.
                return
            } else {
                // If there is no cached last location, the network fix stored in mCurrentLocation
                // is marked and geocoded.
                fusedLocationClient.lastLocation
                    .addOnSuccessListener { last: Location? ->
                        val location = last ?: mCurrentLocation
                        if (location != null) {
                            mCurrentLocation = location
                            myLocation = LatLng(
                                mCurrentLocation!!.latitude,
                                mCurrentLocation!!.longitude
                            )
                            // lat and lon are set before markOnMap. If the map is not ready yet,
                            // markOnMap draws nothing, and onMapReady later marks this point
                            // because lat is no longer null.
                            lat = mCurrentLocation.latitude
                            lon = mCurrentLocation.longitude
                            markOnMap("My location", myLocation)

                            var strLatitude = lat.toString()
                            var strLongitude = lon.toString()
                            // this is the activity here, because a lambda does not rebind it. The
                            // answer reaches the getStrLocationName observer, which fills place
                            // and the address field.
                            viewModel.getGoogleLocationName(strLatitude,strLongitude,this)

                        }
                    }
            }
        }catch (e:Exception){}
    }
//endregion

    //endregion

    //region Events

    //region Category Click
    fun edtPoiCategory_Click() {
        try {
            // Replaces the activity's intent property, so a later toolbar_NavigationClick reads
            // "POIADD" as its origin. The choice comes back through resultLauncher.
            intent = Intent(this, POITypeList::class.java)
            intent.putExtra("EXTRA_ORIGIN", "POIADD")
            resultLauncher.launch(intent)
        }catch (e:Exception){}
    }
//endregion

    //region Result Launcher
    var resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            doOnActivityResult(result)
        }
//endregion

    //region Do on activity result
    fun doOnActivityResult(result: ActivityResult) {
        try {
            // RESULT_OK carries a category name and id. getStringExtra returns null for a missing
            // extra, and toString turns that into "null". Result code 4 only re-shows the current
            // category name.
            if (result.resultCode == RESULT_OK) {
                poitype_name = result.data?.getStringExtra("EXTRA_TYPENAME").toString()
                poitype_id = result.data?.getStringExtra("EXTRA_TYPEID").toString()
                edt_poiCategory.setText(poitype_name)
            } else if (result.resultCode == 4) {
                edt_poiCategory.setText(poitype_name)
            }

            // Result code 3 carries a picked place, coordinates and radius. For example, EXTRA_LAT
            // "24.5", EXTRA_LON "0.0" and EXTRA_RAD "50" set lat to 24.5, keep the old lon and set
            // radius to 50.0.
            if (result.resultCode == 3) {
                place = result.data?.getStringExtra("EXTRA_PLACE")
                var latStr = result.data?.getStringExtra("EXTRA_LAT")
                var lonStr = result.data?.getStringExtra("EXTRA_LON")
                var radStr = result.data?.getStringExtra("EXTRA_RAD")
                // The text "0.0" is skipped, so the previous coordinate stays.
                if(latStr!=null && latStr!="0.0")
                    lat = latStr.toDouble()
                if(lonStr!=null && lonStr!="0.0")
                    lon = lonStr.toDouble()
                if(radStr!=null)
                    // A radius that is not a number throws here; the catch then only re-shows the
                    // category name.
                    radius = radStr.toDouble()

                // The map is redrawn only when a place name came back; an empty name leaves the
                // old marker and camera.
                if (!place.isNullOrEmpty()) {
                    edt_poiname_addr!!.setText(place)
                    if (mMap != null) {
                        if (lat != null && lon != null) {
                            markOnMap("My location", LatLng(lat!!, lon!!))
                        }
                        val latLng = if (lat != null && lon != null) LatLng(lat!!, lon!!) else null
                        updateCameraPosition(latLng)
                    }
                }
            } else {
                if (!place.isNullOrEmpty()) {
                    edt_poiname_addr!!.setText(place)
                }
            }
        } catch (e: Exception) {
            // Any failure above ends with the stored category name back in the field.
            edt_poiCategory.setText(poitype_name)
        }
    }
//endregion

    //region Requested permission result
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Reads the current permission state rather than grantResults, and ignores the request
        // code. When granted, it registers the network listener at a 500000 ms interval and
        // re-runs initControls and the same lat/lon branch as onCreate. When refused, it only
        // closes the progress dialog.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            //region If requested permission result
            if (ContextCompat.checkSelfPermission(this, PermissionSet[0]) == PackageManager.PERMISSION_GRANTED) {

                //region Request location update
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500000, 0f, networkLocationListener)
                //endregion

                //region Initialize controls
                initControls()
                //endregion

                //region Check latitude and longitude
                if (lat != null) {

                    //region Check longitude
                    if (lon != null)
                    {
                        //region Get location
                        getLocation()
                        //endregion
                    } else {
                        //region Get current location
                        getCurrentLocation()
                        //endregion
                    }
                    //endregion

                } else {

                    //region Get current location
                    getCurrentLocation()
                    //endregion

                }
                //endregion

            } else {

                //region dismiss progress
                dismissProgress()
                //endregion

            }
            //endregion

        } catch (e: java.lang.Exception) {
        }
    }
//endregion

    //region Update location
    fun btnUpdateLoc_Click(){
        try {
            // Copies the address text into poiLocationName.
            poiLocationName = edt_poiname_addr.text.toString()

            // Opens POIAddMap with the current lat and lon as text; a null coordinate is sent as
            // "null". The picker's answer arrives with result code 3 in doOnActivityResult.
            intent = Intent(this, POIAddMap::class.java)
            intent.putExtra("EXTRA_ORIGIN", "MAPPOI")
            intent.putExtra("EXTRA_GP", "INFOVIEW")
            intent.putExtra("EXTRA_LAT",lat.toString())
            intent.putExtra("EXTRA_LON",lon.toString())
            intent.putExtra("EXTRA_PLACE",place)
            resultLauncher.launch(intent)
        }catch (e:Exception){}
    }
    //endregion

    //region onBackPressed
    override fun onBackPressed() {
        // The branch either returns a result or opens FenceList with gparent. super.onBackPressed
        // runs last, so the result is set before the screen finishes.
        try {
            // Returns the launch intent as the result to the INFOVIEW caller.
            if (origin == "INFOVIEW") {
               val intent: Intent = getIntent()
                setResult(RESULT_OK,intent)
                finish()
            } else {
                // Every other origin opens FenceList and passes on the gparent value from the
                // launch extras.
                intent = Intent(this, FenceList::class.java)
                intent.putExtra("EXTRA_GP", gparent)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        }catch (e:Exception){}
        super.onBackPressed()
    }
//endregion

    //region onDestroy
    override fun onDestroy() {
        // Stops the network fix listener and the delayed map, progress, login and 3 s
        // location-setting rechecks with the screen.
        locationManager.removeUpdates(networkLocationListener)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
//endregion

    //region onLocationChanged
    override fun onLocationChanged(location: Location) {
        // Only stores the fix; marking and naming happen through networkLocationListener and
        // onConnected.
        try {
            mCurrentLocation = location
        }catch (e:Exception){}
    }
//endregion

    //region Save POI Click
    fun fabDone_Click(){
        // Checks run in order: name, then position, then category, then network, and only then
        // save. For example, a filled name with lat 24.5 and lon 0.0 stops at the position alert.
        try{
            if (edt_poiname.text.isNullOrEmpty()) {
                val title =  resources.getString(R.string.lang_mapviewspot)
                val msg=resources.getString(R.string.lang_fence_name)
                val btn =  resources.getString(R.string.lang_ok)
                GeneralUtil.Factory.ShowAlertDialogOnError(this,title,msg,btn) }
            else if(lat==null || lon==null || lat==0.0 || lon==0.0 ){
                val title =  resources.getString(R.string.lang_mapviewspot)
                val msg=resources.getString(R.string.lang_poi_location)
                val btn =  resources.getString(R.string.lang_ok)
                GeneralUtil.Factory.ShowAlertDialogOnError(this,title,msg,btn)
            }
            else if(poitype_id.isNullOrEmpty()){
                // With no category, the list opens instead of saving; the user must press done
                // again after choosing one.
                intent = Intent(this, POITypeList::class.java)
                intent.putExtra("EXTRA_ORIGIN", "POIADD")
                resultLauncher.launch(intent)
            } else if (!GeneralUtil.Factory.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }

            //region Save POI details
            else {

                //region text validation
                var text = edt_poiname.text.toString()
                // Names are cut to 30 characters, so a 35-character name is saved as its first 30.
                if (text.length > 30) {
                    text = text.substring(0, 30)
                }
                //endregion

                //region save as POI
                val msg = resources.getString(R.string.lang_update_progress)
                // The dialog is dismissed one second after the save call is issued, not when the
                // answer comes. The answer is handled by the getStrSavePoi observer.
                showProgress(msg)
                viewModel.saveAsPOI(
                    text,
                    lat.toString(),
                    lon.toString(),
                    poitype_id!!,radius
                )

                //region dismiss progress
                dismissProgress()
                //endregion

            }
            //endregion

        }catch (e:Exception){}
    }
//endregion

    //endregion

    //region Startup Methods

    //region Start Screens
    fun startScreens() {
        // Runs only when there is no private token. It sends the user to NoInternetPage, to
        // Launcher with stored credentials, or to the login screen.
        try {
            //region check network connectivity
            if (!GeneralUtil.Factory.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
            //endregion

            //region Start screens
            else {

                val preferences =
                    getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                val prefLang =
                    getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                val lang = prefLang.getString("lang", "")
                SharedUtilityFunctions.lang = lang
                SharedUtilityFunctions.langCountryCode =
                    prefLang.getString("countrycode", "GB")
                var pref: SharedPreferences
                // userinfo holds two values joined by "~", read together with the stored org code.
                val usrInfo: String? = preferences.getString("userinfo", "")
                val accorg: String? = preferences.getString("accorg", "")

                //region Check user info
                if (!usrInfo.isNullOrEmpty()) {

                    //region Refresh credential
                    val uInfo = usrInfo.split("~").toTypedArray()
                    // Exactly two parts, as in "a~b", relaunch Launcher with those values and the
                    // org code. Any other count clears userinfo and opens LoginUserName.
                    if (uInfo.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", uInfo[0])
                        intent.putExtra("EXTRA_PASSWORD", uInfo[1])
                        intent.putExtra("EXTRA_ORG_CODE", accorg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                    //endregion

                    //region Start login screen
                    else {
                        pref = getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                        val editor = pref.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                    //endregion

                } else {

                    //region Set application language
                    if (lang.isNullOrEmpty()) {
                        val editor = prefLang.edit()
                        val apiLang = Locale.getDefault().language
                        when (apiLang) {
                            "ar" -> {
                                editor.putString("lang", apiLang)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = apiLang
                            }
                            "fr" -> {
                                editor.putString("lang", apiLang)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = apiLang
                            }
                            "es" -> {
                                editor.putString("lang", apiLang)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = apiLang
                            }
                            "zh" -> {
                                editor.putString("lang", apiLang)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = apiLang
                            }
                            else -> {
                                editor.putString("lang", "en")
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = "en"
                            }
                        }
                    }
                    //endregion

                    //region Start screen
                    handler.postDelayed({

                        // Opens the login screen one second later through handler, so onDestroy
                        // cancels it if the screen closes first.
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

                    }, 1000)
                    //endregion

                }
                //endregion

            }
            //endregion

        }catch (e:Exception){}
    }
//endregion

    //endregion
}
