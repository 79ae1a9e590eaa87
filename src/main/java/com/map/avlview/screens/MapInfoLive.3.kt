package com.map.avlview.screens

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import android.os.Bundle
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.material.appbar.AppBarLayout
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * Live map screen of a vehicle: its view and state properties,
 * and onCreate, which sets up the screen or starts the other screens.
 */
class MapInfoLive:AppCompatActivity(),OnMapReadyCallback {

    /**
     * Must be assigned before it is read; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mMap : GoogleMap
    lateinit var ll_infolive : LinearLayout
    lateinit var btn_map_info1 : ImageView
    lateinit var btn_map_info2 : ImageView
    lateinit var btn_map_traffic : ImageView
    lateinit var ll_toolbar : LinearLayout
    lateinit var txt_time : TextView
    lateinit var toolbar : Toolbar
    lateinit var rl_mapview : RelativeLayout
    lateinit var app_bar_map : AppBarLayout
    lateinit var hsv_vehdet : HorizontalScrollView
    lateinit var ll_slider : LinearLayout
    lateinit var ll_immobilize : LinearLayout
    lateinit var txt_immobilise : TextView
    lateinit var txt_imm_curstatus : TextView
    lateinit var dragView : LinearLayout
    /**
     * Both panel states are null until a state is recorded, so comparisons must allow for null.
     */
    var curState : SlidingUpPanelLayout.PanelState? = null
    var prevState: SlidingUpPanelLayout.PanelState? = null
    lateinit var dialog : AlertDialog
    var isinfoLoading=false
    var first_load=false
    var isOnAutoRefresh=false
    var myVehicle: Marker?=null
    var pre_status: String?="S"
    var pre_angle: Double?=0.0
    var isfirst: Boolean=false
    var needZoom: Boolean=false
    var isParkEnabled : String=""
    var strColor : String=""
    var setParkFence: Boolean=false
    var action : String=""
    val PermissionSet : List<String> = listOf()
    var allPermissionsGranted=false
    var trafficPrefs : String=""
    var slideoffset : Float=0f
    var ispip=false
    var isInPipMode=false
    var isfuelortrip : String=""
    var loadCountRefresh : Int=0
    /**
     * Stays null until onCreate builds it on API 26+ with a private token present, so every use
     * must handle null.
     */
    private var pictureInPictureParamsBuilder: PictureInPictureParams.Builder?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try{
            SharedUtilityFunctions.setLayOutDirection(this as Activity)
            setContentView(R.layout.activity_map_info_live)
            // Runs before the token check, so the views are bound even when other screens are
            // started instead.
            initControls()
            // Without a private token the map is not set up; other screens are started instead
            if(SharedUtilityFunctions.getPvtToken()!=""){
                initObserve()
                initMapFragment()
                resetControls()
                initValues()
                sliderStateManagement()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // PictureInPictureParams.Builder exists only from API 26 (O), so on older
                    // devices, and whenever no private token was found, this builder stays null.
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



}
