package com.map.avlview.screens

import android.content.Intent
import android.graphics.Point
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.util.Date

class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {
    // Immobilization states
    // I - Eligible for Immobilization.
    // M - Eligible for Mobilization.
    // I_P - Immobilization is in pending.
    // M_P - Mobilization is in pending.
    private var action: String? = null
    private var ispip: Boolean = false

    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    lateinit var mLayout: SlidingUpPanelLayout
    lateinit var mMap: GoogleMap

    lateinit var ll_loc_det: LinearLayout
    lateinit var ll_infolive: LinearLayout
    lateinit var txt_immobilise: TextView
    lateinit var txt_time: TextView
    lateinit var txt_imm_curstatus: TextView
    lateinit var ll_immobilize: LinearLayout
    lateinit var hsv_vehdet: HorizontalScrollView
    lateinit var ll_slider: LinearLayout
    private var myVehicle: Marker? = null


    fun setImmobalization() {
        try {
            var strCurState = ""
            var strbtnText = ""
            var strAction = ""

            // Only the "Pro" and "Pro-B" plans show the immobilize row; every other plan hides it.
            if (SharedUtilityFunctions.pname == "Pro" || SharedUtilityFunctions.pname == "Pro-B") {
                // A null or "N" support flag hides the row.
                if (SharedUtilityFunctions.gVehicleDetails?.device_immobilise_supported != null && SharedUtilityFunctions.gVehicleDetails?.device_immobilise_supported != "N") {
                    if (SharedUtilityFunctions.gVehicleDetails?.immobalizationStatus.isNullOrEmpty()) {
                        action = "I"
                    } else {
                        // The status maps to the next allowed action. A pending status stays
                        // pending, I_S and M_F give M, and I_F and M_S give I. Any other value
                        // leaves action as it was from the previous call.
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

                    // Only non-pending states reach this branch. If there is no last remote time,
                    // txt_time keeps whatever text it already had.
                    if (strbtnText.isNullOrEmpty()) {
                        if (!SharedUtilityFunctions.gVehicleDetails?.lastRemoteImmobilizeTimeDisplay.isNullOrEmpty()) {
                            txt_time.text =
                                SharedUtilityFunctions.gVehicleDetails?.lastRemoteImmobilizeTimeDisplay
                        }
                        return
                    }
                    // Pending states show the pending label with immobilizer_time, which
                    // btnImmobilise_Click stamps when it launches the confirm screen.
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

    fun sliderStateManagement() {
        try {
            mLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
                override fun onPanelSlide(view: View, slideOffset: Float) {
                    setSlideoffset(slideOffset)
                }

                override fun onPanelStateChanged(
                    panel: View?,
                    previousState: SlidingUpPanelLayout.PanelState?,
                    newState: SlidingUpPanelLayout.PanelState?
                ) {
                    setPrevState(previousState)
                    setCurState(newState)
                    // Data reloads only when the panel opens: dragged to expanded or anchored, or
                    // collapsed straight to expanded. Collapsing never reloads.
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

            ll_slider.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    slider_Click()
                }
            })
        } catch (e: Exception) {
        }
    }

    fun reloadVehicleDataMap() {
        try {
            // Each count is a fresh random value in 100..1000 inclusive. Both are stored in shared
            // state so later calls can reuse the latest value.
            SharedUtilityFunctions.infoloadcount = (100..1000).random()
            refreshData(SharedUtilityFunctions.infoloadcount)
            SharedUtilityFunctions.timercount = (100..1000).random()
            startTimer(SharedUtilityFunctions.timercount)
        } catch (e: Exception) {
        }
    }

    fun PanelExpand() {
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // Reuses the timercount from the last reload rather than drawing a new one.
        startTimer(SharedUtilityFunctions.timercount)
    }

    fun slider_Click() {
        try {
            // Toggles between open and collapsed. DRAGGING, HIDDEN and any other state are
            // ignored.
            if (mLayout.getPanelState() === SlidingUpPanelLayout.PanelState.EXPANDED || mLayout.getPanelState() === SlidingUpPanelLayout.PanelState.ANCHORED) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            } else if (mLayout.getPanelState() === SlidingUpPanelLayout.PanelState.COLLAPSED) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED)
            }
        } catch (e: Exception) {
        }
    }

    private fun changeCameraBounds() {
        try {
            if (myVehicle != null) {
                // Both screen conversions use this one projection, taken before the camera moves.
                var projection = mMap.projection
                val position = myVehicle?.position?.let { projection.toScreenLocation(it) }
                var extraHt = 0
                val navBarHeight: Int
                // getIdentifier returns 0 when the resource does not exist, so the height falls
                // back to 0.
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
                val srnWidth = resources.displayMetrics.density
                // srnWidth holds the display density, not a width. Above 2 the nav bar height is
                // subtracted; otherwise the status bar height is added. Example: heightPixels
                // 2000, panel 800, nav bar 100 gives (2000-800-100)/2 = 550. With status bar 60 at
                // density 2 it gives (2000-800)/2+60 = 660.
                if (srnWidth > 2) {
                    extraHt = (resources.displayMetrics.heightPixels - ll_infolive.height - navBarHeight) / 2
                } else {
                    extraHt = (resources.displayMetrics.heightPixels - ll_infolive.height) / 2 + statusBarHeight
                }

                // Centring the camera extraHt pixels below the vehicle puts the vehicle that far
                // above centre, clear of the info panel.
                val newPt = Point(position?.x!!, (position.y + (extraHt)))
                val latlng = projection.fromScreenLocation(newPt)
                // Animates over 1000 ms with no completion callback.
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latlng), 1000, null);
            }
        } catch (e: Exception) {
        }
    }

    fun btnImmobilise_Click() {
        try {
            // Any tap restarts the timer, even one that ends in an alert or with no action.
            restartTimer()
            if (GeneralUtil.isNetworkAvailable(this@MapInfoLive)) {
                // A null or empty action does nothing; setImmobalization sets it only for
                // supported devices.
                if (!action.isNullOrEmpty()) {
                    // Pending states only show an alert, so a second request is never sent while
                    // one is pending.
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
                    // The time is stamped before launch so the pending label can show when the
                    // request started.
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
                // finish() removes this screen, so back does not return here. The transition is
                // applied right after startActivity.
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (e: Exception) {

        }
    }

    fun imMobiliseVehicle() {
        try {
            showProgress(resources.getString(R.string.lang_fetching))
            getViewModelVehicleService().imMobiliseVehicle()
            // dismissProgress runs on both the normal path and the exception path, so the progress
            // indicator is always closed.
            dismissProgress()
        } catch (e: Exception) {
            dismissProgress()
        }
    }

    fun mobiliseVehicle() {
        try {
            showProgress(resources.getString(R.string.lang_fetching))
            getViewModelVehicleService().mobiliseVehicle()
            dismissProgress()
        } catch (e: Exception) {
            dismissProgress()
        }
    }
}
