package com.map.avlview.screens

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.map.avlview.model.FuelLog
import com.map.avlview.viewModel.ServMaintService
import com.map.avlview.viewModel.VehicleService
import java.sql.Time
import java.util.Date

/**
 * The activity itself is the callback for both the date picker and the time picker, so their
 * results arrive through its own onDateSet and onTimeSet.
 */
class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Reading any lateinit view before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var frame_bill: FrameLayout
    lateinit var bill_Image: ImageView

    /**
     * The bill views, bitmaps and paths come in three parallel sets by suffix: none, 1 and 2.
     */
    lateinit var img_bill: ImageView
    lateinit var img_bill1: ImageView
    lateinit var img_bill2: ImageView
    lateinit var img_bill_close: ImageView
    lateinit var img_bill_close1: ImageView
    lateinit var img_bill_close2: ImageView
    lateinit var switch1: Switch

    lateinit var dialog: AlertDialog
    lateinit var mBottomSheetDialog: Dialog
    lateinit var btnSubmit: Button
    lateinit var fabClose: FloatingActionButton
    var fuelLog: FuelLog? = null
    var action = "add"
    /**
     * It defaults to the moment the activity is constructed.
     */
    var selectedDate = Date()
    private var allPermissionsGranted = false

    var refuel_id: String? = null

    lateinit var edtLiter: EditText
    lateinit var edtPrice_liter: EditText
    lateinit var edtamount: EditText
    lateinit var edtOdometer: EditText
    lateinit var toolbar_subtitle: TextView
    lateinit var edtOdometerDate: EditText
    lateinit var ll_odometer: LinearLayout

    lateinit var txtLiter: TextInputLayout
    lateinit var txtPrice_liter: TextInputLayout
    lateinit var txtamount: TextInputLayout
    lateinit var txtOdometer: TextInputLayout
    lateinit var txtOdometerDate: TextInputLayout

    lateinit var edtOdometerTime: EditText
    lateinit var txtOdometerTime: TextInputLayout
    lateinit var frame: FrameLayout
    lateinit var frame1: FrameLayout
    lateinit var frame2: FrameLayout
    lateinit var layoutNote: LinearLayout
    lateinit var layoutOdo: LinearLayout
    var rflDatetime: Long? = null
    var dpAsPixels = 0
        /**
         * Other classes can read it, but only this class can change it.
         */
        private set
    lateinit var viewPager: ViewPager
    var toolbar_title: TextView? = null
    var scale = 0f
    /**
     * Both view models are created lazily on first access and are scoped to this activity, so they
     * survive configuration changes.
     */
    private val viewModel: ServMaintService by viewModels()
    private val viewModelVehicleService: VehicleService by viewModels()


    /**
     * This is read once at construction and holds the SDK level of the running device.
     */
    val CVersion = Build.VERSION.SDK_INT
    /**
     * Work posted here runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    private var picUri: Uri? = null

    private var conv_bm: Bitmap? = null
    private var conv_bm1: Bitmap? = null
    private var conv_bm2: Bitmap? = null
    private var billpath: String? = null
    private var billpath1: String? = null
    private var billpath2: String? = null
    private val CAMERA_CAPTURE = 1
    private val CHOOSE_GALLERY = 2
    private var rounded_bm: Bitmap? = null
    private var saveimg: ImageView? = null

    private var _odo = ""
    var origin: String? = null
    private var selectedTime: Time? = null

    private val PermissionSet = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Both launchers must be registered before the activity reaches STARTED, or
     * registerForActivityResult throws. Initialising them as properties meets that rule.
     */
    private var resultLauncherPhotoFromLibrary: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            doOnActivityResultPhotoFromLibrary(result)
        }

    private var resultLauncherPhotoFromCamera: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            doOnActivityResultPhotoFromCamera(result)
        }
}
