/*
 * Shows one waypoint zone on a Google map after a login check. If the check fails, startScreens
 * sends the user to a login, launcher or no-internet screen. Otherwise the activity reads the
 * waypoint id and name from the launching intent and asks the VehicleService view model for that
 * waypoint's details. The fetch starts only in onMapReady, after mMap is set. The result comes
 * back through the wayPoint LiveData observer, which draws a marker with a radius circle, a
 * rectangle from two corners, or a polygon parsed from geometry text, then moves the camera. A
 * progress dialog covers the fetch and is dismissed one second after drawing.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.maps.android.ui.IconGenerator
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.WayPoint
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.VehicleService
import java.util.Locale

/**
 * Acts as its own OnMapReadyCallback. The chain onCreate, initMapFragment, onMapReady,
 * getPOIDetails is what ensures mMap is assigned before any waypoint reaches the observer.
 */
class POIView : AppCompatActivity(), OnMapReadyCallback {


    // region Element declaration

    lateinit var map_track: ViewGroup
    /**
     * Assigned only in onMapReady; the observer reads it, so it must not be touched before the map
     * callback has run.
     */
    lateinit var mMap: GoogleMap
    /**
     * Holds the last waypoint emitted by the view model; it is replaced on each emission and is
     * only read inside the observer.
     */
    var poiZoneList: WayPoint? = null
    /**
     * Waypoint id taken from the intent extras and passed to getWayPointDetails; it stays 0 when
     * the extras are missing or unreadable.
     */
    var wayid: Long = 0
    lateinit var toolbarTitle: TextView
    lateinit var toolbar: androidx.appcompat.widget.Toolbar
    lateinit var mapFrag: MapFragment
    /**
     * Assigned in showProgress; dismissProgress depends on showProgress having run first.
     */
    lateinit var dialog: AlertDialog
    private val viewModel: VehicleService by viewModels()
    /**
     * Shared main-thread handler for the delayed dialog dismissal and the delayed login
     * navigation, so onDestroy can cancel both at once.
     */
    val handler = Handler(Looper.getMainLooper())
    var wayname: String = ""
    var gparent: String = ""

    // endregion

    // region OnCreate Method

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {

            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_poi_view)
            // Views are bound before either branch runs, because both initValues and
            // setCustomMarker use fields set here.
            initControls()

            // Check User Is Logged In Or Not
            if (SharedUtilityFunctions.pvtToken == "") {
                // Leaves this screen for launcher, login or no-internet pages, so no observer,
                // values or map are set up on this path.
                startScreens()
            } else {
                // Init Observer Functions
                initObserve()
                //  Init Control Values
                initValues()
                //  Init Map Frgament
                initMapFragment()
            }

        } catch (ex: java.lang.Exception) {
        }
    }

    // endregion

    // region Init Controls

    fun initControls() {
        // Any failure while binding is swallowed, leaving later lateinit fields unset; code that
        // reads them would then throw.
        try {
            map_track = findViewById(R.id.map_track)
            toolbarTitle = findViewById(R.id.toolbar_title) as TextView
            toolbar = findViewById(R.id.toolbarMapViewPOI) as Toolbar
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_close)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.title = ""
            toolbar.subtitle = ""
            // The close icon leads to toolbar_NavigationClick, which ends the screen with
            // RESULT_OK.
            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }
        } catch (ex: java.lang.Exception) {
        }
    }

    // endregion

    // region Observer Method

    fun initObserve() {
        // Registered before the fetch is ever started, so the first emission cannot be missed; a
        // null emission is ignored and keeps the dialog up.
        viewModel.wayPoint.observe(this, Observer { wayPoint ->
            if (wayPoint != null) {
                poiZoneList = wayPoint
                // The center point used by the marker and circle branch; it is computed for every
                // zone type.
                val loc = LatLng(poiZoneList!!.wayPointLat, poiZoneList!!.wayPointLng)
                if (poiZoneList!!.zoneType.equals(""))
                {
                    if (mMap != null) {
                        val cameraPosition =
                            CameraUpdateFactory.newLatLngZoom(loc, 18f)
                        // Centers on the point at zoom 18 with no animation, before the markers
                        // and circle are added.
                        mMap.moveCamera(cameraPosition)

                        val markerOptions =
                            MarkerOptions()
                        markerOptions.position(loc)
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red))
                        markerOptions.title("")
                        mMap.addMarker(markerOptions)

                        val circleOptions =
                            CircleOptions()
                        circleOptions.center(loc)
                        // The circle radius is wayPointBuffer, read in meters as CircleOptions
                        // expects.
                        circleOptions.radius(poiZoneList!!.wayPointBuffer)
                        circleOptions.strokeWidth(1f)
                        circleOptions.strokeColor(Color.parseColor(""))
                        circleOptions.fillColor(Color.parseColor(""))
                        mMap.addCircle(circleOptions)


                        val markerOptionsNew =
                            MarkerOptions()
                        markerOptionsNew.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle))
                        markerOptionsNew.draggable(false)
                        // A second marker is placed on the circle's edge, to the east of the
                        // center, using the same buffer as the circle radius.
                        val radiusPosition = locationByRadius(loc, poiZoneList!!.wayPointBuffer)
                        markerOptionsNew.position(radiusPosition)
                        mMap.addMarker(markerOptionsNew)

                        val iconFactory = IconGenerator(this@POIView)

                        // Uses its own Handler instance rather than the handler field.
                        val handler = Handler(Looper.getMainLooper())
                        // After one second, a text label showing the rounded radius is drawn at
                        // the same edge point as the circle marker.
                        handler.postDelayed({
                            val marker = MarkerOptions()
                            // Clearing the background makes IconGenerator render only the inflated
                            // view, without its default bubble.
                            iconFactory.setBackground(null)
                            val view = setCustomMarker(wayPoint.wayPointBuffer)
                            // A view can belong to only one parent, so it is detached before
                            // IconGenerator takes it as content.
                            if (view.parent != null) (view.parent as ViewGroup).removeView(view)
                            iconFactory.setContentView(view)
                            marker.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                            marker.position(radiusPosition)
                            mMap.addMarker(marker)

                        }, 1000)


                    }
                } else if (poiZoneList!!.zoneType.equals(""))
                {
                    val polygonOptions = PolygonOptions()
                    // Corners are added in order around the rectangle. For example, corners
                    // (10,20) and (11,21) give (10,20), (10,21), (11,21), (11,20), so no edges
                    // cross.
                    polygonOptions.add(LatLng(poiZoneList!!.latXY, poiZoneList!!.lngXY))
                    polygonOptions.add(LatLng(poiZoneList!!.latXY, poiZoneList!!.lngXY1))
                    polygonOptions.add(LatLng(poiZoneList!!.latXY1, poiZoneList!!.lngXY1))
                    polygonOptions.add(LatLng(poiZoneList!!.latXY1, poiZoneList!!.lngXY))
                    polygonOptions.fillColor(Color.parseColor(""))
                    polygonOptions.strokeColor(Color.parseColor(""))
                    polygonOptions.strokeWidth(1f)
                    val polygon = mMap.addPolygon(polygonOptions)
                    val boundsBuilder = LatLngBounds.Builder()
                    // Bounds are collected from the polygon actually added to the map, so the
                    // camera frames exactly what was drawn.
                    for (point in polygon.points) {
                        boundsBuilder.include(point)
                    }
                    val bounds = boundsBuilder.build()
                    // Fits the whole shape on screen with 100 pixels of padding on each side,
                    // animating rather than jumping.
                    val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100)
                    mMap.animateCamera(cameraUpdate)
                } else if (poiZoneList!!.zoneType.equals(""))
                {
                    val geometry = poiZoneList!!.polyGeometry
                    var newPolygenData = Regex("").replace(geometry, "")
                    if (newPolygenData != "") {
                        // Geometry text is split on commas into one entry per vertex.
                        val coordinates = newPolygenData.split(',')
                        if (coordinates.size > 0) {
                            val firstCoordinate = coordinates[0]
                            val latLng = firstCoordinate.trim().split(*arrayOf<String>())
                        }
                        val polygonOptions = PolygonOptions()
                        for (coordinate in coordinates) {
                            val latLng = coordinate.trim().split(*arrayOf<String>())
                            // Entries with fewer than two parts are skipped. Index 1 is read as
                            // latitude and index 0 as longitude, so each entry is in
                            // longitude-first order.
                            if (latLng.size >= 2) {
                                polygonOptions.add(
                                    LatLng(
                                        latLng[1].toDouble(),
                                        latLng[0].toDouble()
                                    )
                                )
                            }
                        }
                        polygonOptions.fillColor(Color.parseColor(""))
                        polygonOptions.strokeColor(Color.parseColor(""))
                        polygonOptions.strokeWidth(1f)
                        val polygon = mMap.addPolygon(polygonOptions)
                        // LatLngBounds.Builder.build throws when no point was included, so a
                        // geometry that yields no vertices fails here.
                        val boundsBuilder = LatLngBounds.Builder()
                        for (point in polygon.points) {
                            boundsBuilder.include(point)
                        }
                        val bounds = boundsBuilder.build()
                        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100)
                        mMap.animateCamera(cameraUpdate)
                    }
                }
                // Runs for every non-null waypoint, whichever branch drew it, and closes the
                // dialog opened by getPOIDetails.
                dismissProgress()
            }
        })
    }

    // endregion

    // region toolbar_NavigationClick

    fun toolbar_NavigationClick() {
        // Returns the launching intent unchanged as the result data.
        val returnIntent = intent
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    // endregion

    // region Comman Methods

    fun initValues() {
        try {
            // Extract Value From Intent
            val i = intent
            val extras = i.extras
            if (extras != null) {
                // A missing or non-numeric id makes toLong throw. The catch then leaves wayid at 0
                // and skips the name, the extra and the title below.
                wayid = extras["WAY_POINT_ID"].toString().toLong()
                wayname = extras["WAY_POINT_NAME"].toString()
                gparent = extras["EXTRA_GP"].toString()
            }

            // Names longer than 20 characters are cut and marked with two dots. A 25-character
            // name shows its first 20 characters followed by "..".
            val title = if (wayname.length > 20) {
                StringBuilder()
                    .append(wayname.substring(0, 20))
                    .append("..").toString()
            } else {
                wayname
            }
            toolbarTitle.text = title

        } catch (ex: java.lang.Exception) {
        }
    }

    fun initMapFragment() {
        try {
            // Init Map Fragment
            val fm = (supportFragmentManager.findFragmentById(R.id.map_track) as SupportMapFragment)
            // Map loading is asynchronous; onMapReady is called on this activity once the map can
            // be used.
            fm.getMapAsync(this)
        } catch (ex: java.lang.Exception) {
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try {
            // Set Map Type
            mMap = googleMap
            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            mMap.uiSettings.isZoomControlsEnabled = false
            // Zoom gestures and buttons are off, so the view stays at the zoom chosen by the
            // observer.
            mMap.uiSettings.isZoomGesturesEnabled = false
            // The fetch starts only here, which is what makes mMap safe to use in the observer.
            getPOIDetails()

        } catch (ex: java.lang.Exception) {
        }
    }

    // endregion

    // region Get DataFrom Api

    fun getPOIDetails() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                // Replaces the activity's own intent, finishes this screen and opens the
                // no-internet page with a slide transition.
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            } else {
                val progressMsg = resources.getString(R.string.lang_fetching)
                // Show Progress Bar
                showProgress(progressMsg)
                // Api Call For Get Way-Point Details
                viewModel.getWayPointDetails(wayid)
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Uses the spherical destination-point formula. It moves radius meters from the given point
     * along a fixed bearing of 90.5 degrees, just south of due east. At (0,0) with radius 100, the
     * angular distance is about 1.569e-5 rad, giving about (-0.0000078, 0.000899) degrees.
     */
    fun locationByRadius(latlong: LatLng, radius: Double): LatLng {
        val R = 6372797.6 // Earth radius in meters
        // Angular distance is the arc length divided by the sphere radius, in radians.
        val AngularDistance = radius / R
        val Latitude: Double = latlong.latitude * Math.PI / 180
        val Longitude: Double = latlong.longitude * Math.PI / 180
        val Bearing = Math.toRadians(90.5)
        val destLatitude =
            Math.asin(
                Math.sin(Latitude) * Math.cos(AngularDistance) + Math.cos(Latitude) * Math.sin(
                    AngularDistance
                ) * Math.cos(
                    Bearing
                )
            )
        // atan2 gives the longitude change; it is added to the start longitude in radians before
        // conversion back to degrees.
        val destLongitude = Longitude + Math.atan2(
            Math.sin(Bearing) * Math.sin(AngularDistance) * Math.cos(Latitude),
            Math.cos(AngularDistance) - Math.sin(Latitude) * Math.sin(destLatitude)
        )
        val point = LatLng(
            destLatitude * 180 / Math.PI,
            destLongitude * 180 / Math.PI
        )
        return point
    }

    fun showProgress(msg: String) {
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }

    private fun dismissProgress() {
        // The one-second delay runs on the field handler, so onDestroy cancels it if the screen
        // closes first.
        handler.postDelayed({ dialog.dismiss() }, 1000)
    }

    override fun onDestroy() {
        // Drops the delayed dialog dismissal and login start with the screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun setCustomMarker(radius: Double): View {
        // Inflated against map_track only for layout parameters; attachToRoot is false, so the
        // view is not added to the screen.
        val marker: View =
            LayoutInflater.from(this).inflate(
                R.layout.poi_radicon_layout,
                map_track,
                false
            )
        try {
            val markerText: TextView = marker.findViewById(R.id.txt_distance)
            // The radius is rounded to a whole number before display; for example, 149.6 shows as
            // 150.
            markerText.text = StringBuilder().append(Math.round(radius)).append("").toString()
        } catch (ex: java.lang.Exception) {
        }
        return marker
    }

    fun startScreens() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            } else {
                val cntx = this
                val sharedPreferences: SharedPreferences =
                    cntx.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                val langPreferences: SharedPreferences =
                    cntx.getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                val lang = langPreferences.getString("lang", "")
                // The stored language and country code are copied into SharedUtilityFunctions
                // before any navigation happens.
                SharedUtilityFunctions.lang = lang
                SharedUtilityFunctions.langCountryCode =
                    langPreferences.getString("countrycode", "")
                val userInfos = sharedPreferences.getString("userinfo", "")
                val strOrgCode = sharedPreferences.getString("accorg", "")

                if (!userInfos.isNullOrEmpty()) {
                    // Saved user info is expected as two fields separated by a tilde: user name,
                    // then password.
                    val userinfosStrings: List<String> = userInfos.split("~")
                    if (userinfosStrings.size == 2) {
                        // With exactly two fields, the launcher is opened with the saved user
                        // name, password and organization code as extras.
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", userinfosStrings[0])
                        intent.putExtra("EXTRA_PASSWORD", userinfosStrings[1])
                        intent.putExtra("EXTRA_ORG_CODE", strOrgCode)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )

                    } else {
                        // Any other field count clears the saved user info and sends the user to
                        // the login screen.
                        val editor = sharedPreferences.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(cntx, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )

                    }
                } else {
                    // The language is set only when none is stored. The choice made from the
                    // device locale is written both to the preference file and to
                    // SharedUtilityFunctions.lang.
                    if (lang.isNullOrEmpty()) {
                        val editor = langPreferences.edit()
                        val language = Locale.getDefault().language
                        if (language != "" && language != "" && language != "" && language != "") {
                            editor.putString("lang", "")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = ""
                        } else {
                            editor.putString("lang", language)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = language
                        }
                    }

                    // The login screen opens after one second via the field handler, so onDestroy
                    // drops this navigation if the activity is already gone.
                    handler.postDelayed({
                        intent = Intent(cntx, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )

                    }, 1000)
                }
            }
        } catch (ex: java.lang.Exception) {
        }
    }

    // endregion

}
