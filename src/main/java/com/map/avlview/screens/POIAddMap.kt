/*
 * Lets the user pick a point and a radius on a Google map and returns them to the calling screen
 * as a result. Typing in the search field requests Places autocomplete suggestions. Picking one
 * requests the place details, whose coordinates move the camera and redraw the map objects: a
 * draggable centre marker, a circle, a draggable edge handle and a text label showing the radius.
 * Dragging the centre moves the whole set, while dragging the handle resizes the circle up to 100
 * m. The fields lat, lon, radius, latlongval2 and pre_loc are shared by all these steps, and the
 * back arrow, done button, menu and back key write them into the result.
 */
package com.map.avlview.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.maps.android.ui.IconGenerator
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.GoogleMapPlaceClass
import com.map.avlview.model.ResponsePlace
import com.map.avlview.services.APIService
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.VehicleService
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Registers itself as the map-ready callback through getMapAsync and, in markOnMap, as the marker
 * drag listener, so the drag callbacks below run only after markers have been placed.
 */
class POIAddMap : AppCompatActivity(), OnMapReadyCallback,
    GoogleMap.OnMarkerDragListener {
    /**
     * Supplies the string LiveData strPlaces and strPlaceDetails observed in initObserve, and
     * fnDownloadString, which the search handlers call with the request URLs they build.
     */
    private val viewModel: VehicleService by viewModels()
    lateinit var mMap: GoogleMap
    /**
     * Options for the draggable edge handle; drawCircle and the drag callbacks set its position,
     * and it is rebuilt whenever the handle is re-added.
     */
    var marker_r = MarkerOptions()
    /**
     * Options for the label marker that shows the radius text; it sits at the handle's position,
     * latlongval2.
     */
    var marker_txt = MarkerOptions()
    /**
     * Main-thread handler that startScreens uses for its delayed login start; onDestroy clears its
     * queue.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Live map objects for the label, the handle and the circle; each is removed before its
     * replacement is added, so the map keeps one of each.
     */
    var txt_icon: Marker? = null
    var rad_icon: Marker? = null
    var circle: Circle? = null
    /**
     * Circle radius in metres; initControls sets it to 30, handle drags change it, and it is
     * returned as EXTRA_RAD.
     */
    var radius = 0.0
    /**
     * Last handle position accepted within 100 m of the centre; a rejected handle drag falls back
     * to it.
     */
    lateinit var pre_loc: LatLng
    /**
     * Centre taken from a place lookup, the launch extras or a centre drag; fabDone_Click copies
     * it into lat and lon.
     */
    var position: LatLng? = null
    /**
     * Current centre coordinates; markOnMap builds the circle and the handle around these, not
     * around its pos argument.
     */
    var lat = 0.0
    var lon = 0.0
    var place = ""
    /**
     * Origin tag read from EXTRA_GP and sent back unchanged as EXTRA_ORIGIN.
     */
    var gp_origin = ""
    /**
     * Maps each suggestion's description to its place_id, so that a picked suggestion can be
     * turned into a details request.
     */
    var hash_map = HashMap<String, String>()
    var autoCompleteOptions: String = ""
    var index:Int = 0
    lateinit var objMapClass: GoogleMapPlaceClass
    lateinit var strPredictiveText: Array<String?>
    var adapter: ArrayAdapter<String>? = null
    lateinit var view: View
    /**
     * Current handle point, written by locationByRadius and by handle drags and read when the
     * label and handle markers are placed.
     */
    lateinit var latlongval2: LatLng
    lateinit var CircleMaker: CircleOptions
    lateinit var map_track: ViewGroup
    lateinit var circle2: com.google.android.gms.maps.model.Circle
    lateinit var txtSearch: AutoCompleteTextView
    lateinit var ll_back_arrow: LinearLayout
    lateinit var fabDone: FloatingActionButton
    
    
    // ToDO: overridden Method
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_poi_add_map)

            initControls()
            // The observers and the map are set up only when a token is present; otherwise
            // startScreens decides where to go, and the map is not requested.
            if (SharedUtilityFunctions.pvtToken != "") {
                initObserve()
                initMapFragment()
            }
            else
                startScreens()
        } catch (e: Exception) {}
    }

    // ToDO: initialize the UI Controls
    @SuppressLint("SuspiciousIndentation")
    fun initControls() {
        try {
            // Starting radius in metres, so the first circle and handle appear 30 m apart before
            // any drag.
            radius = 30.0

            map_track = findViewById(R.id.map_track) as ViewGroup
            txtSearch = findViewById(R.id.txt_goolgeplace_search) as AutoCompleteTextView
            txtSearch.isFocusable = true
            txtSearch.requestFocus()
            ll_back_arrow = findViewById(R.id.ll_back_arrow) as LinearLayout
            fabDone = findViewById(R.id.fabDone) as FloatingActionButton
            
            // call event
            txtSearch.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    selectedView: View?,
                    position: Int,
                    id: Long
                ) {
                    autoCompleteOption_Click()
                }
            })


            // Every touch on the field goes to txtSearch_Touch, which handles the close icon and
            // the keyboard; its return value decides whether the view's own handling also runs.
            txtSearch.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    return txtSearch_Touch(event)
                }
            })
            fabDone.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    fabDone_Click()
                }
            })

            ll_back_arrow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    btnBackArrow_Click()
                }
            })

            // Every edit, including programmatic setText calls such as clearing or loading the
            // place from the extras, reaches searchText_Change and so sends a new autocomplete
            // request.
            txtSearch.addTextChangedListener(object : TextWatcher {

                override fun afterTextChanged(s: Editable) {
                    searchText_Change()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        } catch (e: Exception) {}
    }

    // ToDO: initialize Model and ViewModel
    fun initObserve() {
        /** get google places search from view model */
        viewModel.strPlaceDetails.observe(this,
            Observer { response ->
                if (response == "Exception") {

                } else {
                    // The details reply is skipped when it is "Exception"; otherwise it is parsed
                    // as ResponsePlace, and its geometry location becomes the new centre.
                    val objRespPlace: ResponsePlace =
                        Gson().fromJson(response, ResponsePlace::class.java)

                    val lat: Double = objRespPlace.result.geometry.location.lat
                    val lng: Double = objRespPlace.result.geometry.location.lng
                    position = LatLng(lat, lng)

                    // Stored in the fields because markOnMap centres the circle on lat and lon,
                    // not on the position it is given.
                    this.lat = lat
                    this.lon = lng

                    updateCameraPosition(position);

                    position?.let {
                        markOnMap("My location", it)
                        // markOnMap has already placed the handle. drawCircle then redraws the
                        // circle around the same centre and moves the shared handle and label
                        // options to latlongval2 before re-adding them.
                        drawCircle(it, marker_r, marker_txt)
                    }
                }
            })

        // This one parses the autocomplete predictions and rebuilds the suggestion list.
        viewModel.strPlaces.observe(this, Observer {
            autoCompleteOptions = it ?: ""
            // "Exception" marks a failed download here as well; it shows a toast and leaves the
            // previous suggestions in place.
            if (autoCompleteOptions == "Exception") {
                Toast.makeText(
                    this,
                    "Unable to connect to server!!!",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                var gson = Gson()
                objMapClass = gson.fromJson(autoCompleteOptions, GoogleMapPlaceClass::class.java)
                // The array is sized to the prediction count, so a reply with zero predictions
                // gives an empty dropdown.
                strPredictiveText = arrayOfNulls(objMapClass.predictions.size)
                index = 0
                for (i in objMapClass.predictions) {
                    strPredictiveText[index] = i.description
                    // A repeated description keeps the last place_id it was given, and entries
                    // from earlier searches stay because the map is not cleared.
                    hash_map.put(i.description, i.place_id)
                    index++
                }

                // A fresh adapter is built for each reply and set on the field, replacing the
                // previous list.
                adapter = ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_dropdown_item_1line,
                    strPredictiveText
                )
                txtSearch.setAdapter<ArrayAdapter<String>>(adapter)
                adapter?.notifyDataSetChanged()
            }
        })
    }
    //Init MapFragment
    fun initMapFragment() {
        // The map arrives later in onMapReady, and the lateinit mMap is unset until then.
        try {
            (supportFragmentManager.findFragmentById(R.id.map_track) as SupportMapFragment).getMapAsync(this)
        } catch (e: Exception) {}
    }

    /**
     * Manipulates the map when ready
     * If the intent extra "EXTRA_ORIGIN" is "MAPPOI", the place and location from the extras are shown
     */
    override fun onMapReady(googlemap: GoogleMap) {
        try {
            mMap = googlemap
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false)

            if (mMap != null) {
                // Disable Tilt Gestures
                mMap.getUiSettings().setTiltGesturesEnabled(false)

                // A missing EXTRA_ORIGIN becomes the text "null" through toString and does not
                // match "MAPPOI", so the map opens without a preset point.
                val extras = intent.extras
                if (extras != null) {

                    val strOrigin = extras.get("EXTRA_ORIGIN").toString()
                    if (strOrigin == "MAPPOI") {
                        place = extras.get("EXTRA_PLACE").toString()
                        // The coordinates arrive as text; a value that is not a number throws
                        // here, and the catch then skips the rest, so no marker is drawn.
                        lat = extras.get("EXTRA_LAT").toString().toDouble()
                        lon = extras.get("EXTRA_LON").toString().toDouble()
                        gp_origin = extras.get("EXTRA_GP").toString()

                        position = LatLng(lat, lon)
                        if (position != null) {
                            // setText fires the TextWatcher, so this also sends an autocomplete
                            // request for the stored place name.
                            txtSearch.setText(place)
                            if (place != null){
                                txtSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this@POIAddMap, R.drawable.ic_close_txtview), null)
                            }
                            if (mMap != null) {
                                // Drawing is posted 500 ms later on the main thread; markOnMap
                                // takes its centre from the lat and lon fields already set above.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    markOnMap("My location", LatLng(lat,lon))
                                }, 500)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {}
    }

    // ToDO: Add circle / Marker on Google Map
    fun markOnMap(title: String, pos: LatLng) {
        try {
            // The circle and handle are centred on lat/lon; both callers set these equal to pos
            // before calling.
            val center = LatLng(lat, lon)
            // Handle point radius metres east of the centre, 30 m at the start; locationByRadius
            // shows the numbers.
            latlongval2 = locationByRadius(center)
            val marker1 = MarkerOptions()
            // Clearing removes every marker and circle, including those still held in rad_icon,
            // txt_icon and circle, before the new set is added.
            mMap.clear()

            marker1.title(title)
            marker1.position(pos)
            marker1.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red))
            // User can drag marker
            marker1.draggable(true)

            // The title "My location" is how onMarkerDrag and onMarkerDragEnd tell this centre
            // marker apart from the handle.
            mMap.addMarker(marker1)

            marker_r = MarkerOptions()
            marker_r.position(latlongval2)
            marker_r.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle))
            marker_r.draggable(true)
            if (rad_icon != null)
                rad_icon?.remove()
            rad_icon = mMap.addMarker(marker_r)

            // The label view is turned into a bitmap through IconGenerator because marker icons
            // take bitmaps, not live views.
            val iconGen = IconGenerator(this)
            val handler = Handler(Looper.getMainLooper())
            val time = 1000.toLong()
            // Marker with radius text
            handler.postDelayed(object : Runnable {
                override fun run() {
                    // The label is built one second later from the radius and latlongval2 at that
                    // moment, so a drag in the meantime changes what it shows.
                    val view = setCustomMarker()
                    try {
                        // A view that already has a parent cannot be placed in another one, so it
                        // is detached first; setCustomMarker inflates it without attaching it.
                        if (view.parent != null) (view.parent as ViewGroup).removeView(view)
                        iconGen.setBackground(null)
                        iconGen.setContentView(view)
                        val bitmap = iconGen.makeIcon()

                        if (txt_icon != null)
                            txt_icon?.remove()

                        marker_txt = MarkerOptions().position(latlongval2)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))

                        txt_icon = mMap.addMarker(marker_txt)
                    } catch (e: Exception) {}
                }
            }, time)

            // Same style as in drawCircle, centred on lat/lon with the current radius in metres.
            CircleMaker = CircleOptions()
            CircleMaker.center(center)
            CircleMaker.radius(radius)
            CircleMaker.strokeWidth(4f)
            CircleMaker.strokeColor(Color.parseColor("#e6d9534f"))
            CircleMaker.fillColor(Color.argb(28, 209, 72, 54))
            CircleMaker.clickable(true)

            if (circle != null)
                circle?.remove()
            circle = mMap.addCircle(CircleMaker)

            updateCameraPosition(pos);

            // The new handle point counts as accepted, giving rejected handle drags a point to
            // return to.
            pre_loc = latlongval2
            // The drag callbacks are registered here, after the markers exist.
            mMap.setOnMarkerDragListener(this@POIAddMap)

        } catch (e: Exception) {}
    }

    // ToDO: Override Maker Dragging method
    override fun onMarkerDrag(marker: Marker) {
        try {
            // Markers are told apart by title: the centre marker carries "My location", and the
            // handle has no title.
            if (marker.title == "My location") {
                if (circle != null) {
                    circle?.remove()
                }
                if (rad_icon != null) {
                    rad_icon?.remove()
                }
                if (txt_icon != null) {
                    txt_icon?.remove()
                }
                // The centre follows the finger, so lat, lon and position are updated on every
                // drag step.
                lat = marker.position.latitude
                lon = marker.position.longitude
                position = LatLng(lat, lon)

                // A handle is added at the previous handle point. drawCircle then moves it to
                // radius metres east of the new centre, so the radius stays the same while the
                // centre moves.
                val marker1 = MarkerOptions()
                marker1.position(latlongval2)
                marker1.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle))
                marker1.draggable(true)
                if (rad_icon != null)
                    rad_icon?.remove()
                rad_icon = mMap.addMarker(marker1)
                drawCircle(marker.position, marker1, marker_txt)

            } else {
                // Handle branch: the distance from the centre to the finger becomes the new
                // radius. For example, a handle dragged 0.0009 degrees of latitude north gives
                // about 100.1 m, which is over 100 and is rejected.
                latlongval2 = marker.position
                val center = LatLng(lat, lon)

                radius = distance(center, marker.position)
                // Above 100 m the circle, label and radius keep their last size and the handle
                // options are rebuilt at pre_loc, the last accepted edge point; onMarkerDragEnd
                // adds the handle there.
                if (radius > 100) {
                    radius = distance(center, pre_loc)
                    if (rad_icon != null)
                        rad_icon?.remove()
                    marker_r = MarkerOptions()
                    marker_r.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle))
                    marker_r.draggable(true)
                    marker_r.position(pre_loc)
                } else {
                    // Accepted: this point becomes the fallback, the circle is resized in place,
                    // and the label is redrawn with the new rounded value.
                    pre_loc = latlongval2
                    circle?.setRadius(radius)

                    if (txt_icon != null)
                        txt_icon?.remove()

                    val generator = IconGenerator(this)
                    generator.setBackground(null)
                    generator.setContentView(setCustomMarker())
                    marker_txt.icon(BitmapDescriptorFactory.fromBitmap(generator.makeIcon()))
                    marker_txt.position(latlongval2)

                    txt_icon = mMap.addMarker(marker_txt)
                }
            }
        } catch (e: Exception) {}
    }

    // ToDO: calculate radius from center of circle
    private fun distance(latlon1: LatLng, latlon2: LatLng): Double {
        // Returns 0.0 if the computation throws.
        var dist = 0.0
        try {
            // Haversine great-circle distance in metres on a sphere of radius R1. For example, two
            // points 0.0009 degrees of latitude apart give dLat ≈ 1.5708e-5 rad and c ≈ dLat, so
            // dist ≈ 6372797.6 × 1.5708e-5 ≈ 100.1 m.
            val R1 = 6372797.6
            val lat1 = latlon1.latitude
            val lon1 = latlon1.longitude
            val lat2 = latlon2.latitude
            val lon2 = latlon2.longitude

            val dLat = deg2rad(lat2 - lat1)
            val dLon = deg2rad(lon2 - lon1)

            // a is the squared half-chord between the points, from 0 to 1; c is the angle the two
            // points subtend at the sphere's centre.
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                    Math.sin(dLon / 2) * Math.sin(dLon / 2)
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
            dist = R1 * c
        } catch (e: Exception) {}

        return dist
    }

    // ToDO: Override Dragging is end
    override fun onMarkerDragEnd(marker: Marker?) {
        try {
            // marker is nullable here; a null marker fails the title check, and the else branch
            // does not read it.
            if (marker?.title == "My location") {
                if (circle != null)
                    circle?.remove()
                if (txt_icon != null)
                    txt_icon?.remove()
                if (rad_icon != null)
                    rad_icon?.remove()

                // Centre drag ended: the label, handle and circle are rebuilt, then drawCircle
                // moves the handle and label to radius metres east of the final centre.
                val generator = IconGenerator(this)
                generator.setBackground(null)
                generator.setContentView(setCustomMarker())
                marker_txt.icon(BitmapDescriptorFactory.fromBitmap(generator.makeIcon()))
                marker_txt.position(latlongval2)

                this.txt_icon = this.mMap.addMarker(marker_txt)

                marker_r = MarkerOptions()
                marker_r.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle))
                marker_r.draggable(true)
                marker_r.position(pre_loc)

                rad_icon = mMap.addMarker(marker_r)

                // Passing the shared marker_r and marker_txt lets drawCircle overwrite their
                // positions before it re-adds them.
                drawCircle(marker!!.position, marker_r, marker_txt)
            } else {
                // Handle drag ended: the handle is re-added at pre_loc. After a rejected drag it
                // snaps back to the last accepted point, and after an accepted one it stays where
                // it was dropped.
                if (rad_icon != null)
                    rad_icon?.remove()
                marker_r = MarkerOptions()
                marker_r.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle))
                marker_r.draggable(true)
                marker_r.position(pre_loc)
                rad_icon = mMap.addMarker(marker_r)
            }
        } catch (e: Exception) {}
    }

    // ToDO: Override Dragging is start
    override fun onMarkerDragStart(marker: Marker) {
    }

    /**
     * Radians to degrees, for example PI gives 180.0.
     */
    private fun rad2deg(rad: Double): Double {
        return (rad * 180 / Math.PI)
    }

    /**
     * Degrees to radians, for example 90.0 gives about 1.5708.
     */
    private fun deg2rad(deg: Double): Double {
        return (deg * Math.PI / 180)
    }

    fun updateCameraPosition(pos: LatLng?) {
        try {
            // The camera moves only when pos lies outside the visible area; a point already on
            // screen keeps the current zoom.
            val visibleRegion: VisibleRegion = mMap.projection.visibleRegion
            val latLngBounds: LatLngBounds = visibleRegion.latLngBounds
            if (!latLngBounds.contains(pos)) {
                // An off-screen point is flown to at zoom 18 over 3000 ms.
                val cameraPosition =
                    CameraPosition.Builder().target(pos).zoom(18f).build()
                mMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(cameraPosition),
                    3000,
                    null
                )
            }
        } catch (e: Exception) {}
    }


    // TODO: Set the Custom Maker
    private fun setCustomMarker(): View {
        val li = LayoutInflater.from(this)
        // Inflated against map_track for layout parameters but not attached to it, so it can be
        // handed to IconGenerator; the result is also kept in the view field.
        view = li.inflate(
            R.layout.poi_radicon_layout,
            map_track,
            false
        )
        // The radius is rounded to whole metres, for example 30.4 shows as "30 mtr" and 30.5 as
        // "31 mtr".
        try {
            (view.findViewById<View>(R.id.txt_distance) as TextView).setText(Math.round(radius).toString() + " mtr")

        } catch (e: Exception) {}

        return view
    }

    // ToDO: Draw circle on Google Map
    fun drawCircle(latlong: LatLng, marker_r: MarkerOptions, marker_txt: MarkerOptions) {
        // Redraws the circle around latlong at the current radius, then moves both given marker
        // options to the new handle point and re-adds them in place of the previous handle and
        // label.
        try {
            val circleMaker = CircleOptions()
            circleMaker.center(latlong)
            circleMaker.radius(radius)
            circleMaker.strokeWidth(4f)
            circleMaker.strokeColor(Color.parseColor("#e6d9534f"))
            circleMaker.fillColor(Color.argb(28, 209, 72, 54))
            circleMaker.clickable(true)

            if (circle != null)
                circle?.remove()
            circle = mMap.addCircle(circleMaker)

            // Recomputes the handle point from the new centre while keeping the current radius.
            latlongval2 = locationByRadius(latlong)

            marker_r.position(latlongval2)
            marker_txt.position(latlongval2)
            // A redraw counts as accepted, so pre_loc follows the new handle point.
            pre_loc = latlongval2
            if (rad_icon != null)
                rad_icon?.remove()
            if (txt_icon != null)
                txt_icon?.remove()

            txt_icon = mMap.addMarker(marker_txt)
            rad_icon = mMap.addMarker(marker_r)

        } catch (e: Exception) {}
    }

    /**
     * Destination-point formula on a sphere: start at latLng and travel radius metres along
     * bearing brng. With radius 30 at latitude 0, d ≈ 4.707e-6 rad, lat2 ≈ d·cos(brng) ≈ −2.4e-6
     * degrees and lon2 ≈ d·sin(brng) ≈ 0.00027 degrees, which is about 30 m east and slightly
     * south.
     */
    private fun locationByRadius(latLng: LatLng): LatLng {
        try {
            // The handle is placed radius metres from the centre along the fixed bearing brng,
            // 90.5 degrees converted to the radians that sin and cos take.
            val brng = Math.toRadians(90.5)
            var d: Double = radius / 6372797.6 // Angular distance in radians
            val lat1: Double = latLng.latitude * PI / 180        // Current lat point converted to radians
            val lon1: Double = latLng.longitude * PI / 180       // Current long point converted to radians
            var lat2: Double = asin(
                (sin(lat1) * cos(d)) +
                        (cos(lat1) * sin(d) * cos(brng))
            )
            var lon2: Double = lon1 + atan2(
                sin(brng) * sin(d) * cos(lat1),
                cos(d) - sin(lat1) * sin(lat2)
            )
            // Converts the result back to degrees for LatLng.
            lat2 = lat2 * 180 / PI
            lon2 = lon2 * 180 / PI

            // Writes the shared field as well as returning it; if the math throws, the previously
            // stored value is returned.
            latlongval2 = LatLng(lat2, lon2)

        } catch (e: Exception) {}
        return latlongval2
    }

    // ToDO: All Controls EventHandler
    fun autoCompleteOption_Click() {
        try {
            // Without a network, this screen is finished and replaced by NoInternetPage, and no
            // result is set.
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val inputManager = this.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                inputManager.hideSoftInputFromWindow(txtSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
                // The map is emptied before the details reply arrives; the strPlaceDetails
                // observer draws the new set.
                mMap.clear()
                if (txtSearch.text.toString().isNotEmpty()) {
                    txtSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_close_txtview), null)
                    var strURLApi: String = APIService.googleBaseUrl + "maps/api/place/details/json?"
                    // getValue throws when the field text is not a stored description; the catch
                    // then ends the method without sending a request.
                    strURLApi += "placeid=" + hash_map.getValue(
                        txtSearch.getText().toString()
                    )
                    strURLApi =
                        "$strURLApi&sensor=true&key=${resources.getString(R.string.google_maps_key)}"
                    // Call api to get latlon of auto complete option
                    viewModel.fnDownloadString(strURLApi, packageName, viewModel.strPlaceDetails)
                }
            }
        } catch (e: Exception) {}
    }

    fun searchText_Change() {
        try {
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                var StringForAutoComplete: String = ""
                StringForAutoComplete =
                    APIService.googleBaseUrl + "maps/api/place/autocomplete/json?input=" + URLEncoder.encode(txtSearch.text.toString(), "UTF-8")
                StringForAutoComplete =
                    "$StringForAutoComplete&key=${resources.getString(R.string.google_maps_key)}"
                // Called without a target LiveData, unlike the details request.
                viewModel.fnDownloadString(
                    StringForAutoComplete,
                    packageName
                )
            }
        } catch (e: Exception) {}
    }

    fun txtSearch_Touch(event: MotionEvent): Boolean {
        try {
            // Index 2 of compoundDrawables is the right-hand drawable, the close icon set once a
            // place has been chosen.
            if (txtSearch.compoundDrawables[2] != null) {
                // A touch within the icon's width of the field's right edge counts as a tap on the
                // icon; it clears the text, which in turn fires searchText_Change.
                if (event.rawX >= (txtSearch.right - txtSearch.compoundDrawables[2].bounds.width())) {
                    // ToDO: Clear all text.
                    txtSearch.setText("")
                } else {
                    val inputManager = this.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager
                    inputManager.showSoftInput(txtSearch, InputMethodManager.SHOW_IMPLICIT)
                }
            } else {
                val inputManager = this.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                inputManager.showSoftInput(txtSearch, InputMethodManager.SHOW_IMPLICIT)
            }
        } catch (e: Exception) {}
        // Returning true consumes every touch, so the field's own touch handling does not run.
        return true
    }

    fun fabDone_Click() {
        try {
            // Without a centre, lat, lon and place keep their earlier values, such as those from
            // the launch extras or zeros.
            if (position != null) {
                lat = position!!.latitude
                lon = position!!.longitude
                place = txtSearch.getText().toString().trim()
            }
            btnBackArrow_Click()
        } catch (e: Exception) {}
    }

    fun btnBackArrow_Click() {
        try {
            // The launch intent is reused, so its other extras go back as well; all the values
            // here are written as text.
            val i = intent
            i.putExtra("EXTRA_LAT", lat.toString())
            i.putExtra("EXTRA_LON", lon.toString())
            i.putExtra("EXTRA_RAD", radius.toString())
            i.putExtra("EXTRA_PLACE", place)
            i.putExtra("EXTRA_ORIGIN", gp_origin)
            // Result code 3 is the code the caller receives for a chosen point.
            setResult(3, intent)
            finish()
        } catch (e: Exception) {}
    }

    //ToDO: Android Event handler
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            if (item.getItemId() == R.id.menu_done) {
                // A coordinate of exactly 0.0 in either field counts as no point chosen and
                // returns RESULT_CANCELED.
                if (lat != 0.0 && lon != 0.0) {
                    // Assigning intent replaces the activity's intent, so this.intent on the next
                    // lines is this same new object; here lat and lon are sent as Double rather
                    // than text, and no EXTRA_RAD is added.
                    intent = Intent(this, AddPlace::class.java)
                    intent.putExtra("EXTRA_PLACE", txtSearch.getText().toString())
                    this.intent.putExtra("EXTRA_LAT", lat)
                    this.intent.putExtra("EXTRA_LON", lon)
                    setResult(3, intent)
                    finish()
                } else {
                    intent = Intent(this, AddPlace::class.java)
                    setResult(RESULT_CANCELED, intent)
                    finish()
                }
            }
        } catch (e: Exception) {}
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Answers as the back arrow does, with EXTRA_RAD and result code 3; super.onBackPressed
        // runs last, so the result is set before the screen finishes.
        val intent = intent
        intent.putExtra("EXTRA_LAT", lat.toString())
        intent.putExtra("EXTRA_LON", lon.toString())
        intent.putExtra("EXTRA_RAD", radius.toString())
        intent.putExtra("EXTRA_PLACE", place)
        setResult(3, intent)
        finish()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Drops the delayed login start with the screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun startScreens() {
        try {
            // Same no-network handling as the search handlers: finish and open NoInternetPage.
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                //Set Prefrence Value
                val defaultSession: SharedPreferences =
                    getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)

                //Check Current Language
                val sessionGetLang: SharedPreferences =
                    getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                // The stored language and the country code, which defaults to "GB", are copied
                // into SharedUtilityFunctions.
                val currentLanguage: String =
                    sessionGetLang.getString("lang", "").toString()
                SharedUtilityFunctions.lang = currentLanguage
                //Get Country Code
                val countryCode: String =
                    sessionGetLang.getString("countrycode", "GB").toString()
                SharedUtilityFunctions.langCountryCode = countryCode

                val varUserInfo: String =
                    defaultSession.getString("userinfo", "").toString()
                val varAccOrg: String =
                    defaultSession.getString("accorg", "").toString()
                if (!varUserInfo.isNullOrEmpty()) {

                    // Stored credentials are two parts separated by "~". Exactly two parts opens
                    // Launcher with them; any other count wipes userinfo and opens LoginUserName.
                    val arrUserInfo = varUserInfo.split("~")
                    if (arrUserInfo.count() == 2){
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", arrUserInfo[0])
                        intent.putExtra("EXTRA_PASSWORD", arrUserInfo[1])
                        intent.putExtra("EXTRA_ORG_CODE", varAccOrg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                    else{
                        val editor = defaultSession.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        // apply queues the write in the background, and commit then writes it
                        // synchronously.
                        editor.commit()

                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // With no stored language, the device language is kept if it is ar, fr, es or
                    // zh; otherwise "en" is stored.
                    if (currentLanguage.isNullOrEmpty()) {
                        val editor = sessionGetLang.edit()
                        val language = Locale.getDefault().language
                        when (language) {
                            "ar" -> {
                                editor.putString("lang", language)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = language
                            }
                            "fr" -> {
                                editor.putString("lang", language)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = language
                            }
                            "es" -> {
                                editor.putString("lang", language)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = language
                            }
                            "zh" -> {
                                editor.putString("lang", language)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = language
                            }
                            else -> {
                                editor.putString("lang", "en")
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = "en"
                            }
                        }
                    }
                    // Login opens one second after this call, posted on the shared handler field.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        } catch (e: Exception) {}
    }
}
