package com.map.avlview.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.OnMapReadyCallback
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import java.util.Locale

class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {
    lateinit var img_mappointer_to: ImageView
    private var isParkEnabled: String? = null
    private var setParkFence = false

    private var allPermissionsGranted: Boolean = false
    private var strColor: String? = null

    //List of Permissions required for the APP
    private val PermissionSet = listOf<String>(
        Manifest.permission.CALL_PHONE
    )

    private var pre_status: String? = null
    private var ispip = false

    /*set icon for live vehicle pin on map based on status*/
    fun setVehicleImage(
        rotateAngle: Double?,
        _status: String,
        _speed: Double,
        _parkfence: String,
        igOn: String,
        ): Int {
        try {
            var vehicleTag: String
            var iconDrawable: Int=0
            // isParkEnabled stays "X" unless the park fence or ignition-off branch runs. "X" hides
            // the park fence label below, so grey, green and plain blue pins never offer a fence
            // action.
            isParkEnabled="X"
            strColor = resources.getString(R.string.colorTransRed)
            // The branch order sets priority: status "Y" wins over speed, and speed above 5 wins
            // over the park fence and ignition checks.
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

            // Only the colour changes; the pin image set above stays blue.
            if (pre_status == "M" && vehicleTag == "blue"){//Green colour when the previous status was "M"
                strColor=resources.getString(R.string.colorTransGreen)
            }

            // This reads the speed from the global locator, not the _speed argument, and a missing
            // speed counts as 0. "Y" offers fence removal with setParkFence false; "N" offers
            // creation with setParkFence true.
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

            // A null vType becomes "null_vehicle". "Mini Truck" gives "mini_truck_vehicle", and
            // "Pick-Up" gives "pick_up_vehicle" once hyphens are replaced below.
            val driveImage =
                SharedUtilityFunctions.gVehicleDetails?.vType?.replace(" ", "_")?.lowercase(Locale.getDefault())
                    .toString() + "_vehicle"
            iconDrawable = resources.getIdentifier(
                driveImage.replace("-", "_"), "drawable", packageName
            )
            // getIdentifier returns 0 when no drawable has that name, so unknown vehicle types
            // fall back to the arrow icon.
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
        // 0 is returned when any step above throws, and is not a valid drawable id.
        return 0
    }


    /**
     * Load Driver details function
     */
    fun loadDriverDetails(){
        try {
            txt_driverName.text = SharedUtilityFunctions.gVehicleDetails?.driver
            // An ident that is missing, exactly "NA", or "none" in any letter case shows the
            // placeholder text. The "NA" check is case-sensitive.
            if (SharedUtilityFunctions.gVehicleDetails?.driverIdent.isNullOrEmpty() || SharedUtilityFunctions.gVehicleDetails?.driverIdent == "NA" || SharedUtilityFunctions.gVehicleDetails?.driverIdent?.lowercase(Locale.getDefault()) == "none") {
                txt_drvr_idtype.text = resources.getString(R.string.lang_rfid_ibtn_txt)
                txt_drvr_identity.text = resources.getString(R.string.lang_NA_txt)
            } else {
                // The type match is exact, so "RFID" or "iButton" fall through to the NA text.
                if (SharedUtilityFunctions.gVehicleDetails?.driverIdType == "rfid")
                    txt_drvr_idtype.text = resources.getString(R.string.lang_rfid_txt)
                else if (SharedUtilityFunctions.gVehicleDetails?.driverIdType == "ibutton") {
                    txt_drvr_idtype.text = resources.getString(R.string.lang_ibutton_txt)
                }
                else
                    txt_drvr_idtype.text = resources.getString(R.string.lang_NA_txt)
                txt_drvr_identity.text = SharedUtilityFunctions.gVehicleDetails?.driverIdent
            }

            if(null!= SharedUtilityFunctions.gVehicleDetails?.driverHrCode)
              getStaffImage(SharedUtilityFunctions.gVehicleDetails?.driverHrCode!!)

            // The phone row responds to taps only after this method has run.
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
            getViewModelUserService().getStaffImage(staff_hrcode)
        }
        catch (exception:Exception){
        }
    }

    fun StringToBitMap(encodedString: String?): Bitmap? {
        try {
            val encodeByte =
                Base64.decode(encodedString, Base64.DEFAULT)
            // Bad Base64 throws and is caught, giving null. decodeByteArray also gives null when
            // the bytes are not an image.
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
        } catch (e: java.lang.Exception) {
            return null
        }
    }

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
            // Radii of half the width and height give an ellipse; a 200x200 bitmap gets radius
            // 100, which is a circle.
            canvas.drawRoundRect(rectF, (bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(), paint)
            // SRC_IN keeps the bitmap's pixels only where the shape was drawn. The paint colour
            // serves only as that mask.
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            canvas.drawBitmap(bitmap, rect, rect, paint)
            // The input bitmap is recycled, so callers must not use it afterwards. On failure the
            // result is null, or partly drawn if the error came after creation.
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
            ispip=false
            restartTimer()
            // A null mobile number throws here and is swallowed, so no dialog appears. An empty
            // number reaches the empty-number alert.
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
            // Runtime permission checks exist only from API 23. Below that, permissions are
            // granted at install, so the number is dialled directly.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(
                        this, PermissionSet[0]
                    ) == PackageManager.PERMISSION_GRANTED
                )
                    // Once set to true, this flag is not cleared by the method, so later taps skip
                    // the check.
                    allPermissionsGranted = true
                // This tap only requests the permission and does not dial. The user has to tap the
                // phone row again.
                if (!allPermissionsGranted) {
                    // Requesting for required Permissions
                    ActivityCompat.requestPermissions(
                        this,
                        PermissionSet.toTypedArray(),
                        0
                    )
                } else {//all permissions were granted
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
            // A null or empty start location shows the "yet to start" text.
            if (SharedUtilityFunctions.gVehicleDetails?.tripStartLoc.isNullOrEmpty())
                txt_location_frm.text = resources.getString(R.string.lang_yetstart)
            else
                txt_location_frm.text = SharedUtilityFunctions.gVehicleDetails?.tripStartLoc
        }
        catch (exception:Exception){
        }
    }

    lateinit var txt_driverName:TextView
    lateinit var txt_drvr_idtype:TextView
    lateinit var txt_drvr_identity:TextView
    lateinit var txt_location_frm:TextView
    lateinit var ll_phone:LinearLayout
    lateinit var txt_parkfence:TextView
}
