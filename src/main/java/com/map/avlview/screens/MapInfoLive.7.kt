package com.map.avlview.screens

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.SphericalUtil
import com.google.maps.android.ui.IconGenerator
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {
    private var strColor: String? = null
    lateinit var mMap: GoogleMap
    /**
     * Marker and view updates must run on the main thread; the slide animation reposts here.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    private var pre_status: String? = null
    private var pre_angle: Double? = null
    private var myVehicle: Marker? = null
    private var needZoom: Boolean = false
    private var isParkEnabled: String?=null
    lateinit var txt_parkfence: TextView
    private var setParkFence: Boolean = false
    lateinit var pbSpinner: ProgressBar
    private var ispip: Boolean = false
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    lateinit var map_track: ViewGroup




    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
    }
    /**
     * The previous and current panel states together decide whether setPinLocation refits the
     * camera.
     */
    private var curState  = SlidingUpPanelLayout.PanelState.COLLAPSED
    private var prevState : SlidingUpPanelLayout.PanelState? = null

    companion object {
        private val MapLongClickSave: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, whichButton ->
            dialog?.dismiss()
        }

        private val MapLongClickCancel: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, whichButton -> dialog?.dismiss() }
    }

    fun mapLong_Click() {
        try {
            var options: Array<CharSequence>? = null

            if (SharedUtilityFunctions.gVehicleLocator != null) {
                // The fence is offered only at 5 or less and never when isParkEnabled is "X";
                // otherwise only the POI option appears, and only with the geofence privilege.
                if (SharedUtilityFunctions.gVehicleLocator!!.speed <= 5 &&
                    isParkEnabled != "X"
                ) {
                    var strFence = resources?.getString(R.string.lang_text_create_park_fence)
                    // A true flag means the dialog offers to create a fence; "Y" means a fence is
                    // already set, so removal is offered instead.
                    setParkFence = true
                    if (isParkEnabled == "Y") {
                        strFence = resources?.getString(R.string.lang_text_Remove_fence)
                        setParkFence = false
                    }
                    if (SharedUtilityFunctions.hasPrivilege(MenuTypes.sMapGeoFence,this, false)) {
                        val strPOI = resources?.getString(R.string.lang_text_save_poi)
                        // Item order matters: chooseMapPOIOptions treats index 0 as save-POI and
                        // index 1 as the park fence.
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
                            MapLongClickSave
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
     * Used by the POI-only dialog, where index 0 is the single entry.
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

    fun chooseMapPOIOptions(opt: Int) {
        try {
            if (opt == 1) {
                // The flag chosen in mapLong_Click decides the request, and the label is switched
                // to offer the opposite action next.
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

    internal fun endAnimationLoading() {
        // The spinner stays up for a further second; a startAnimationLoading call within that
        // second is undone when the delayed hide runs.
        handler.postDelayed(Runnable {
            pbSpinner.visibility = View.GONE
        }, 1000)
    }

    fun setPinLocation() {
        try {

            if (SharedUtilityFunctions.gVehicleLocator != null) {
                var angle = SharedUtilityFunctions.gVehicleLocator?.angle
                if (myVehicle == null) {
                    // The first update creates the flat marker; later ones move the existing one.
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
                    // The slide is only posted to the handler here, so when this runs on the main
                    // thread myVehicle.position below is still the previous point, and the heading
                    // runs from it to newLatLng.
                    animateMarkerToGB(myVehicle, newLatLng)
                    pre_status = SharedUtilityFunctions.gVehicleLocator!!.status
                    if(SharedUtilityFunctions.gVehicleLocator!!.status == "M"){

                        // When the position is unchanged the locator's own angle is kept.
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
                    // heading is reused; pre_angle is null until one exists, and a null angle
                    // leaves the marker unrotated because the !! in setCustomMarker throws into
                    // its catch.
                    if (finalAngle == 0.0) {
                        if(pre_angle != 0.0) {
                            finalAngle = pre_angle
                        } else {
                            finalAngle = SharedUtilityFunctions.gVehicleLocator?.angle
                        }
                    }
                    val iconFactory = IconGenerator(this)
                    // Without a background only the inflated view is drawn into the bitmap.
                    iconFactory.setBackground(null);
                    iconFactory.setContentView(setCustomMarker(finalAngle))
                    myVehicle?.setIcon(
                        BitmapDescriptorFactory.fromBitmap(
                            iconFactory.makeIcon()
                        )
                    )
                } catch (ea: Exception) {
                }
                // Keeps the vehicle above other markers; the centre anchor makes the flat icon
                // rotate about its middle.
                myVehicle?.zIndex = 1000.0f
                myVehicle?.setAnchor(0.5f, 0.5f)
                // One-shot zoom to city level, cleared so later updates keep the user's zoom.
                if (needZoom) {
                    val update =
                        CameraUpdateFactory.newLatLngZoom(
                            myVehicle?.position,
                            ConstantValues.CITY_LEVEL_ZOOM
                        )
                    mMap.moveCamera(update)
                    needZoom = false
                }
                // During the slide myVehicle.position is still the old point, so this check
                // follows the marker rather than the destination.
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

                // The camera bounds are recomputed only when the panel opens from a drag or from
                // collapsed; other transitions leave the camera alone.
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
            // Each call starts its own loop; a call within 3 seconds of the last leaves both loops
            // setting the position until the older one finishes.
            handler.post(object : Runnable {
                var elapsed: Long = 0
                var t = 0f
                var v = 0f
                override fun run() {
                    // Calculate progress using interpolator
                    elapsed = SystemClock.uptimeMillis() - start
                    // Progress runs from 0 to 1 over 3000 ms; at 1500 ms t is 0.5 and the
                    // accelerate-decelerate curve also gives v = 0.5, halfway along the
                    // great-circle path.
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

    fun setCustomMarker(angle: Double?): View {
        val inflater = LayoutInflater.from(this)
        // map_track only supplies layout params; the view is not attached, as IconGenerator
        // renders it to a bitmap.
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
            // If strColor cannot be parsed, the catch also skips the image and rotation, returning
            // the bare layout.
            val unwrappedDrawable: Drawable = ll_markerview.background
            (unwrappedDrawable as GradientDrawable).setColor(Color.parseColor(strColor))

            // img stays null without a locator, leaving the layout's default image.
            if (img != null) {
                markerImg.setImageResource(img)
            }
            markerImg.rotation = angle!!.toFloat()
        } catch (ex: Exception) {

        }

        return markerView
    }
 
}
