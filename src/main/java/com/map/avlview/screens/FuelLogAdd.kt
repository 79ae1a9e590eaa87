/*
 * Lets the user record or edit one refuel of the current vehicle: amount, price per liter, liters,
 * odometer, date, time, a full-tank flag and up to three bill photos. onCreate binds the views,
 * attaches LiveData observers and fills the form. It uses defaults from SharedUtilityFunctions
 * globals, or in edit mode the intent extras plus bill images fetched by rflDatetime. Saving and
 * deleting build a FuelEntry and hand it to ServMaintService; the observers then route the outcome
 * back to FuelLogList, sometimes after a VehicleService odometer update. Each bill slot pairs a
 * full bitmap in a conv_bm field with its close icon's visibility, and together these decide what
 * is sent. Photos from the library or camera pass through compressImage before landing in the
 * tapped slot, using the shared ImagInfo folder and file.
 */
package com.map.avlview.screens

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContentResolverCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.SharedUtilityFunctions.Companion.MONTHS
import com.map.avlview.data.SharedUtilityFunctions.Companion.dateDispalyFomat
import com.map.avlview.data.SharedUtilityFunctions.Companion.dateFomat_Slash
import com.map.avlview.data.SharedUtilityFunctions.Companion.gCurrency
import com.map.avlview.data.SharedUtilityFunctions.Companion.gCurrentVehicle
import com.map.avlview.data.SharedUtilityFunctions.Companion.gOdometer
import com.map.avlview.data.SharedUtilityFunctions.Companion.numFormat
import com.map.avlview.data.SharedUtilityFunctions.Companion.timeDispalyFomat
import com.map.avlview.model.FuelBillCatalog
import com.map.avlview.model.FuelEntry
import com.map.avlview.model.FuelLog
import com.map.avlview.model.ImagInfo
import com.map.avlview.modeladapter.BillPageAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.utils.GeneralUtil.Factory_2
import com.map.avlview.viewModel.ServMaintService
import com.map.avlview.viewModel.VehicleService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.math.BigDecimal
import java.sql.Time
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The activity itself is the callback for both the date picker and the time picker, so their
 * results arrive through its own onDateSet and onTimeSet.
 *
 * Screen for adding a fuel log entry. It implements the date and time set listeners so the pickers
 * can report the chosen values back to this activity.
 *
 * Screen that attaches up to three bill photos, one per slot (img_bill, img_bill1, img_bill2),
 * each with its own close icon and held bitmap.
 */
@Suppress("DEPRECATION", "unused", "REDUNDANT_CALL_OF_CONVERSION_METHOD")
class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Overlay that holds the bill gallery. imgbill_Click makes it visible after filling the pager,
     * and fabClose_Click hides it again.
     */
    lateinit var frame_bill: FrameLayout
    /**
     * The slot the user tapped most recently. The photo result handlers and
     * setDefaultImageResource write into whichever slot this points at, so imgbill_Click must set
     * it before a picker or camera is launched.
     */
    lateinit var bill_Image: ImageView

    /**
     * The three bill slots. A slot becomes visible only once the slot before it holds a picture,
     * so pictures fill the slots from left to right.
     */
    lateinit var img_bill: ImageView
    lateinit var img_bill1: ImageView
    lateinit var img_bill2: ImageView
    /**
     * A close icon is visible exactly when its slot holds a picture. btnSubmit_Click,
     * acceptDelete_Click and setDefaultImageResource read this visibility as the slot's filled
     * flag, together with the matching conv_bm field.
     */
    lateinit var img_bill_close: ImageView
    lateinit var img_bill_close1: ImageView
    lateinit var img_bill_close2: ImageView
    /**
     * Full-tank switch. It is sent as "Y" when checked and "N" otherwise, and edit mode sets it
     * from EXTRA_FULL.
     */
    lateinit var switch1: Switch

    /**
     * Progress dialog, replaced by every showProgress call. dismissProgress and onDestroy dismiss
     * whichever dialog the field holds at the moment they run.
     */
    lateinit var dialog: AlertDialog
    /**
     * Bottom sheet built by viewPager_LongClick and hidden again after a save to the phone.
     */
    lateinit var mBottomSheetDialog: Dialog
    lateinit var btnSubmit: Button
    lateinit var fabClose: FloatingActionButton
    var fuelLog: FuelLog? = null
    /**
     * Either "add" or the EXTRA_ACTION text. Only "edit" adds the delete menu and skips the
     * odometer prompt after saving; any other value behaves as add.
     */
    var action = "add"
    /**
     * It defaults to the moment the activity is constructed.
     * Starts as the current moment, so a submit with no date picked uses today.
     */
    var selectedDate = Date()
    /**
     * Set by getPermissions; true only when the camera permission and both storage permissions are
     * granted.
     */
    private var allPermissionsGranted = false

    var refuel_id: String? = null

    /**
     * Editable children of the TextInputLayouts, taken in initControls. When the number fields are
     * parsed, a comma and a dot are both accepted as the decimal separator.
     */
    lateinit var edtLiter: EditText
    lateinit var edtPrice_liter: EditText
    lateinit var edtamount: EditText
    lateinit var edtOdometer: EditText
    lateinit var toolbar_subtitle: TextView
    lateinit var edtOdometerDate: EditText
    lateinit var ll_odometer: LinearLayout

    /**
     * Wrapping layouts whose hints carry the currency. initControls takes their editText with !!,
     * so each must contain an EditText in the layout.
     */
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
    /**
     * Key of the refuel record being edited, taken from EXTRA_FLDATETIME. It stays null in add
     * mode, is sent as refuelTime on save and delete, and getBills asks for images only when it is
     * set.
     */
    var rflDatetime: Long? = null
    /**
     * Padding for an empty slot: 40 dp converted to pixels. A density of 2.0 gives 40 * 2.0 + 0.5
     * = 80.5, which truncates to 80.
     */
    var dpAsPixels = 0
        private set
    lateinit var viewPager: ViewPager
    var toolbar_title: TextView? = null
    var scale = 0f
    /**
     * Source of the fuel entry calls and of the LiveData results that initObserve watches.
     */
    private val viewModel: ServMaintService by viewModels()
    /**
     * Used only to update the vehicle odometer and to report the outcome through strOdometer.
     */
    private val viewModelVehicleService: VehicleService by viewModels()


    /**
     * SDK level of the running device. It is compared with 28 (Android 9) to choose between file
     * Uris and paths and their scoped-storage replacements.
     */
    val CVersion = Build.VERSION.SDK_INT
    /**
     * Work posted here runs on the UI thread.
     * Bound to the main looper so that delayed navigation can start activities and finish this
     * one.
     */
    val handler = Handler(Looper.getMainLooper())
    /*  The URI of camera-captured picture.                                  */
    private var picUri: Uri? = null

    /**
     * Full-size bitmaps behind the three slots, kept apart from the rounded thumbnails the slots
     * display. On save, each is encoded to base64 when its close icon is visible, and
     * setDefaultImageResource shifts them left when a slot is cleared.
     */
    private var conv_bm: Bitmap? = null
    private var conv_bm1: Bitmap? = null
    private var conv_bm2: Bitmap? = null
    /**
     * Base64 text of the stored bills after the fuelEntry observer strips the data-URI prefix. It
     * is empty when the server has no image for that slot.
     */
    private var billpath: String? = null
    private var billpath1: String? = null
    private var billpath2: String? = null
    private val CAMERA_CAPTURE = 1
    private val CHOOSE_GALLERY = 2
    /**
     * Holds only the last rounded thumbnail produced; each slot keeps its own reference through
     * setImageBitmap.
     */
    private var rounded_bm: Bitmap? = null
    /**
     * ImageView on the pager page that was current when the bottom sheet opened.
     * savetoPhone_Btn_Click reads its drawable.
     */
    private var saveimg: ImageView? = null

    /**
     * Odometer text sent by updateOdometer. It is kept so the strOdometer observer can copy it
     * into gOdometer once the server reports success.
     */
    private var _odo = ""
    var origin: String? = null
    private var selectedTime: Time? = null

    /**
     * getPermissions checks these by index 0, 1 and 2, so their order matters. The whole list is
     * passed when permissions are requested.
     */
    private val PermissionSet = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * The launchers are registered in property initializers because AndroidX accepts
     * registerForActivityResult only before the activity is started; registering later throws.
     */
    private var resultLauncherPhotoFromLibrary: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            doOnActivityResultPhotoFromLibrary(result)
        }

    /**
     * Receives the camera result. The photo is written to the EXTRA_OUTPUT Uri chosen in
     * getPhotoFromCamera, and the handler reads it from there.
     */
    private var resultLauncherPhotoFromCamera: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            doOnActivityResultPhotoFromCamera(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception during setup is swallowed, and the screen stays as far as it got.
        try {
            SharedUtilityFunctions.setLayOutDirection(this@FuelLogAdd)
            setContentView(R.layout.activity_fuel_log_add)
            // Views must be bound before initObserve and initValues run, because both read the
            // lateinit fields.
            initControls()

            // A non-empty pvtToken means a session exists. Without one the form is not loaded and
            // startScreens routes to another screen.
            if (SharedUtilityFunctions.pvtToken != "") {

                // Observers are attached before initValues, so the fuelEntry result requested by
                // getBills in edit mode has a receiver.
                initObserve()

                initValues()

            } else {
                startScreens()
            }


        } catch (e: Exception) {
        }


    }

    /**
     * Binds every view into its lateinit field and wires the listeners. Everything sits in one
     * try, so a missing view or a TextInputLayout without an EditText stops the binding there and
     * leaves later fields uninitialized.
     */
    fun initControls() {
        try {
            val toolbar = findViewById<View>(R.id.toolbarFuelLogAdd) as Toolbar
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            val actionBar: ActionBar? = this@FuelLogAdd.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false)
            }
            setSupportActionBar(toolbar)

            toolbar_title = findViewById<TextView>(R.id.toolbar_title)
            toolbar_subtitle = findViewById<TextView>(R.id.toolbar_subtitle)
            switch1 = findViewById<Switch>(R.id.switch1)
            btnSubmit = findViewById<Button>(R.id.btnSubmit)
            toolbar_subtitle = findViewById<TextView>(R.id.toolbar_subtitle)
            layoutNote = findViewById<LinearLayout>(R.id.layoutNote)
            layoutOdo = findViewById<LinearLayout>(R.id.layoutOdo)
            ll_odometer = findViewById<LinearLayout>(R.id.ll_odometer)
            txtamount = findViewById<TextInputLayout>(R.id.txtamount)
            txtPrice_liter = findViewById<TextInputLayout>(R.id.txtPrice_liter)
            txtLiter = findViewById<TextInputLayout>(R.id.txtLiter)
            txtOdometer = findViewById<TextInputLayout>(R.id.txtOdometer)
            txtOdometerDate = findViewById<TextInputLayout>(R.id.txtOdometerDate)
            txtOdometerTime = findViewById<TextInputLayout>(R.id.txtOdometerTime)
            frame = findViewById<FrameLayout>(R.id.frame)
            frame1 = findViewById<FrameLayout>(R.id.frame1)
            frame2 = findViewById<FrameLayout>(R.id.frame2)
            img_bill = findViewById<ImageView>(R.id.img_bill)
            img_bill_close = findViewById<ImageView>(R.id.img_bill_close)
            img_bill1 = findViewById<ImageView>(R.id.img_bill1)
            img_bill_close1 = findViewById<ImageView>(R.id.img_bill_close1)
            img_bill2 = findViewById<ImageView>(R.id.img_bill2)
            img_bill_close2 = findViewById<ImageView>(R.id.img_bill_close2)
            frame_bill = findViewById<FrameLayout>(R.id.frame_bill)
            viewPager = findViewById(R.id.viewpager) as ViewPager
            fabClose = findViewById(R.id.fabClose) as FloatingActionButton
            val dotsLayout = findViewById<TabLayout>(R.id.dots)
            // Passing true keeps the dot tabs in step when loadViewPager replaces the pager
            // adapter.
            dotsLayout.setupWithViewPager(viewPager, true)

            edtamount = txtamount.editText!!
            edtPrice_liter = txtPrice_liter.editText!!
            edtLiter = txtLiter.editText!!
            edtOdometer = txtOdometer.editText!!
            edtOdometerDate = txtOdometerDate.editText!!
            edtOdometerTime = txtOdometerTime.editText!!
            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }
            // Focus listeners fire both when a field gains focus and when it loses it; each
            // handler checks isFocused itself to tell which.
            edtOdometer.setOnFocusChangeListener({ view, hasFocus -> edtOdometer_FocusChange() })
            btnSubmit.setOnClickListener({ view -> btnSubmit_Click() })
            edtOdometerDate.setOnClickListener({ view -> btnSelectDate_Click() })
            edtOdometerTime.setOnClickListener({ view -> btnSelectTime_Click() })
            // The four *_TextChanged handlers are registered as click listeners, so their trimming
            // runs each time the field is tapped.
            edtOdometer.setOnClickListener({ view -> edtOdometer_TextChanged() })
            edtLiter.setOnClickListener({ view -> edtLiter_TextChanged() })
            edtamount.setOnClickListener({ view -> edtamount_TextChanged() })
            edtPrice_liter.setOnClickListener({ view -> edtPrice_liter_TextChanged() })
            edtamount.setOnFocusChangeListener({ view, hasFocus -> edtamount_FocusChange() })
            edtLiter.setOnFocusChangeListener({ view, hasFocus -> edtLiter_FocusChange() })
            edtPrice_liter.setOnFocusChangeListener({ view, hasFocus -> edtPrice_liter_FocusChange() })
            layoutNote.setOnClickListener({ view -> layoutNote_Click() })
            // The three slots share one handler, which tells them apart by the ImageView passed
            // in; the close icons below work the same way.
            img_bill.setOnClickListener({ view -> imgbill_Click(img_bill) })
            img_bill1.setOnClickListener({ view -> imgbill_Click(img_bill1) })
            img_bill2.setOnClickListener({ view -> imgbill_Click(img_bill2) })
            fabClose.setOnClickListener({ view -> fabClose_Click() })
            img_bill_close.setOnClickListener({ view -> imgBillClose_Click(img_bill_close) })
            img_bill_close1.setOnClickListener({ view -> imgBillClose_Click(img_bill_close1) })
            img_bill_close2.setOnClickListener({ view -> imgBillClose_Click(img_bill_close2) })


        } catch (ex: Exception) {

        }

    }

    /**
     * The body runs inside with(viewModel), so unqualified names such as strFuelupdte and
     * fuelEntry are ServMaintService members. Each observer is tied to this activity's lifecycle
     * and ignores null values.
     */
    fun initObserve() = with(viewModel)
    {
        strFuelupdte.observe(this@FuelLogAdd, androidx.lifecycle.Observer { it ->
            if (it != null) {
                // "S" means the entry was saved. In add mode, when the typed odometer differs from
                // gOdometer, the user is asked whether to update the vehicle odometer; otherwise
                // the screen returns to the list.
                if (it == "S") {
                    // Both sides get the same comma-to-dot replacement and numFormat parse, so the
                    // typed text and the Double text of gOdometer are compared as numbers.
                    if ((numFormat.parse(edtOdometer.text.toString().replace(",", "."))).toDouble() != (numFormat.parse(gOdometer.toString().replace(",", "."))).toDouble()) {
                        if (action == "add") {
                            buildAlertDialogUpdateOdo("${resources.getString(R.string.lang_FuelLog)}", "${resources.getString(R.string.lang_addfuel_odoreading1)}${gOdometer}${resources.getString(R.string.lang_adfuel_odoreading2)}", "${resources.getString(R.string.lang_text_yes)}", "${resources.getString(R.string.lang_text_no)}")
                        } else {
                            loadFuelLogList()
                        }
                    } else {
                        loadFuelLogList()
                    }

                } else {
                    // "E" selects the data-error message; any other value that is not "S" gets the
                    // generic failure message.
                    if (it == "E") {
                        GeneralUtil.ShowAlertDialogOnError(this@FuelLogAdd, "${resources.getString(R.string.lang_FuelLog)}", "${resources.getString(R.string.lang_cm_dataerr)}", "${resources.getString(R.string.lang_ok)}")
                    } else {
                        GeneralUtil.ShowAlertDialogOnError(this@FuelLogAdd, "${resources.getString(R.string.lang_FuelLog)}", "${resources.getString(R.string.lang_feedback_failed)}", "${resources.getString(R.string.lang_ok)}")
                    }


                }
            }
        })
        // Reached after the user accepts the odometer prompt. On success gOdometer takes the value
        // kept in _odo, and in every case the screen then returns to the list.
        viewModelVehicleService.strOdometer.observe(this@FuelLogAdd, androidx.lifecycle.Observer { it ->
            if (it != null) {
                if (it.trim() == "S") {
                    gOdometer = (numFormat.parse(_odo.replace(",", "."))).toDouble()
                }
                loadFuelLogList()
            }
        })

        // Any value other than "E" counts as a successful delete and returns to the list.
        this@FuelLogAdd.viewModel.strFueldel.observe(this@FuelLogAdd, androidx.lifecycle.Observer { it ->
            if (it != null) {
                if (it != "E") {
                    loadFuelLogList()
                } else {
                    GeneralUtil.ShowAlertDialogOnError(this@FuelLogAdd, "${resources.getString(R.string.lang_deletfuel)}", "${resources.getString(R.string.lang_deletefuel_error)}", "${resources.getString(R.string.lang_ok)}")
                }
            }
        })
        // Answers getBills. Each stored image has its data-URI prefix stripped and, when present,
        // is decoded into the matching conv_bm field; loadBillImage then shows them. The progress
        // dialog that getBills opened is closed here.
        fuelEntry.observe(this@FuelLogAdd, androidx.lifecycle.Observer { entry ->
            if (entry != null) {
                entry.let {
                    billpath = it.billPath?.replace("data:image/png;base64,", "") ?: ""
                    billpath1 = it.billPath1?.replace("data:image/png;base64,", "") ?: ""
                    billpath2 = it.billPath2?.replace("data:image/png;base64,", "") ?: ""
                    if (!billpath.isNullOrEmpty())
                        conv_bm = base64ToBitmap(billpath)
                    if (!billpath1.isNullOrEmpty())
                        conv_bm1 = base64ToBitmap(billpath1)
                    if (!billpath2.isNullOrEmpty())
                        conv_bm2 = base64ToBitmap(billpath2)
                    loadBillImage()
                }
                dismissProgress()
            }
        })
    }



    /**
     * Fills the form for add mode first, then overwrites it from the intent extras when
     * EXTRA_ACTION is "edit". The whole body is one try, so a failing step leaves the later fields
     * at their add-mode values.
     */
    fun initValues() {
        try {
            txtamount.hint = "${resources.getString(R.string.lang_amount)} (${gCurrency})"
            txtPrice_liter.hint = "${resources.getString(R.string.lang_price_liter)} (${gCurrency})"
            // selectedDate still holds the construction time here, so add mode starts at the
            // current date and time.
            edtOdometerDate.setText(dateDispalyFomat.format(selectedDate))
            edtOdometerTime.setText(timeDispalyFomat.format(selectedDate))
            edtOdometer.setText(gOdometer.toString())
            toolbar_title?.text = "${resources.getString(R.string.lang_AddRefuel)}"
            if (gCurrentVehicle != null) {
                toolbar_subtitle.text = gCurrentVehicle?.vehicleName
            }
            // Only the first slot starts visible and no close icon shows, matching the rule that a
            // visible close icon marks a filled slot.
            frame_bill.visibility = View.INVISIBLE
            img_bill_close.visibility = View.INVISIBLE
            img_bill_close1.visibility = View.INVISIBLE
            img_bill_close2.visibility = View.INVISIBLE
            img_bill.visibility = View.VISIBLE
            img_bill1.visibility = View.INVISIBLE
            img_bill2.visibility = View.INVISIBLE
            // Empty slots get the dpAsPixels padding so the grey add icon sits inset.
            // setDefaultImageResource restores this padding when a slot is cleared.
            scale = resources.displayMetrics.density
            dpAsPixels = (40 * scale + 0.5f).toInt()
            img_bill.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)
            img_bill1.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)
            img_bill2.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)

            val extras = intent.extras
            if (extras != null) {
                // The string templates turn a missing extra into the text "null". action is then
                // "null", which is neither empty nor "edit", so the screen keeps its add
                // behaviour.
                origin = "${extras.get("EXTRA_ORIGIN")}"
                action = "${extras.get("EXTRA_ACTION")}"
            }

            // Reached only with an empty EXTRA_ACTION text. rflDatetime is cleared so that no
            // existing record key is sent.
            if (action.isNullOrEmpty()) {
                action = "add"
                rflDatetime = null
            } else {
                if (action == "edit") {
                    var sCurrentDate = ""
                    var loctime = ""
                    var isfullTank = ""
                    // The extras are copied into the fields as text; the number fields are parsed
                    // only when the form is saved or deleted.
                    if (extras != null) {
                        edtamount.setText("${extras.get("EXTRA_AMOUNT")}")
                        edtPrice_liter.setText("${extras.get("EXTRA_PRICEPERLITER")}")
                        edtLiter.setText("${extras.get("EXTRA_LITERS")}")
                        edtOdometer.setText("${extras.get("EXTRA_ODO")}")
                        sCurrentDate = "${extras.get("EXTRA_DATE")}"
                        refuel_id = "${extras.get("EXTRA_REF_ID")}"
                        loctime = "${extras.get("EXTRA_TIME")}"
                        isfullTank = "${extras.get("EXTRA_FULL")}"
                        // A missing or non-numeric EXTRA_FLDATETIME makes toLong throw here. The
                        // outer catch then skips the date, time, switch and bill loading below.
                        rflDatetime = "${extras.get("EXTRA_FLDATETIME")}".toLong()
                    }
                    val selectedDateX: Date
                    // Older platform versions get the year part trimmed before parsing
                    if ((sCurrentDate.isNotEmpty() && CVersion < 28)) {
                        // The text is split on '/' and the third part is cut to its first four
                        // characters before dateFomat_Slash parses it. That part must have at
                        // least four characters, or substring throws.
                        val allDate = sCurrentDate.trim().split('/').toTypedArray()
                        allDate[2] = allDate[2].substring(0, 4)
                        val SFixedDate = allDate[0] + "/" + allDate[1] + "/" + allDate[2]
                        selectedDateX =  dateFomat_Slash.parse(SFixedDate) as Date
                    } else {
                        selectedDateX =  dateFomat_Slash.parse(sCurrentDate) as Date
                    }
                    // selectedDate drives the date sent on save and delete, so it is replaced here
                    // along with the displayed text.
                    selectedDate = selectedDateX
                    edtOdometerDate.setText(dateDispalyFomat.format(selectedDateX))
                    // The time stays as text; save and delete read it back from this field.
                    edtOdometerTime.setText("$loctime".uppercase(Locale.getDefault()))
                    if (isfullTank == "Y") {
                        switch1.isChecked = true
                    } else {
                        switch1.isChecked = false
                    }
                    // Bill images are fetched only in edit mode, and they arrive through the
                    // fuelEntry observer.
                    getBills()
                }
            }
        } catch (e: Exception) { }
    }

    /**
     * Returns to the fuel log list. Assigning intent replaces this activity's own intent. finish
     * is called first; starting the next activity still works because finishing completes only
     * after this call returns.
     */
    fun toolbar_NavigationClick() {
        intent = Intent(this, FuelLogList::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left)
    }


    /**
     * The menu is inflated when it is first created, after initValues set action during onCreate;
     * only edit mode gets the delete item.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (action == "edit") {
            menuInflater.inflate(R.menu.menu_delete, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {

                // Delete only asks for confirmation here. The request is sent from
                // acceptDelete_Click when the user answers yes.
                R.id.menu_delete -> {
                    val msg = resources.getString(R.string.lang_delete_confirmmsg)
                    val yesBtn = resources.getString(R.string.lang_text_yes)
                    val noBtn = resources.getString(R.string.lang_text_no)
                    val title = resources.getString(R.string.lang_Delete)
                    buildAlertDialogDelete(title, msg, yesBtn, noBtn)
                    return true
                }
            }
        } catch (ex: Exception) {

        }
        // Items not handled above fall through to the platform default.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Swaps the bottom border under the odometer row: blue while the field has focus, the plain
     * border otherwise.
     */
    fun edtOdometer_FocusChange() {
        try {
            if (edtOdometer.isFocused) {
                ll_odometer.setBackgroundResource(R.drawable.border_bottom_blue)
            } else {
                ll_odometer.setBackgroundResource(R.drawable.border_bottom_edttxt)
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Validates the form and sends a save request. The outcome comes back through strFuelupdte in
     * initObserve, which decides where to go next. Without a network the screen is replaced by
     * NoInternetPage and nothing is sent.
     */
    fun btnSubmit_Click() {
        try {
            if (!Factory_2.isNetworkAvailable(this)) {
                this.intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(this.intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                // The date comes from selectedDate, while the time is read from the displayed
                // text.
                val refuelDate = dateFomat_Slash.format(selectedDate)
                val refuelTime = edtOdometerTime.text.toString().uppercase()
                val full = if (switch1.isChecked) "Y" else "N"

                // Checks run in the order amount, price, liters, odometer and stop at the first
                // failure. The first three fields count as empty when blank or exactly the text
                // "0"; the odometer only when blank.
                if (edtamount.text.isNullOrBlank() || edtamount.text.toString() == "0") {
                    val msgTitle = resources.getString(R.string.lang_FuelLog)
                    val msg = resources.getString(R.string.lang_addfuel_amount)
                    val btnTxt = resources.getString(R.string.lang_ok)
                    Factory_2.ShowAlertDialogOnError(this, msgTitle, msg, btnTxt)
                } else if (edtPrice_liter.text.isNullOrBlank() || edtPrice_liter.text.toString() == "0") {
                    val msgTitle = resources.getString(R.string.lang_FuelLog)
                    val msg = resources.getString(R.string.lang_addfuel_price)
                    val btnTxt = resources.getString(R.string.lang_ok)
                    Factory_2.ShowAlertDialogOnError(this, msgTitle, msg, btnTxt)
                } else if (edtLiter.text.isNullOrBlank() || edtLiter.text.toString() == "0") {
                    val msgTitle = resources.getString(R.string.lang_FuelLog)
                    val msg = resources.getString(R.string.lang_addfuel_litrevalue)
                    val btnTxt = resources.getString(R.string.lang_ok)
                    Factory_2.ShowAlertDialogOnError(this, msgTitle, msg, btnTxt)
                } else if (edtOdometer.text.isNullOrBlank()) {
                    val msgTitle = resources.getString(R.string.lang_FuelLog)
                    val msg = resources.getString(R.string.lang_addfuel_odometervalue)
                    val btnTxt = resources.getString(R.string.lang_ok)
                    Factory_2.ShowAlertDialogOnError(this, msgTitle, msg, btnTxt)
                } else {
                    val msg = resources.getString(R.string.lang_update_progress)
                    // The dialog is shown before the request is sent. dismissProgress closes it
                    // one second after the request is issued, without waiting for the result.
                    showProgress(msg)
                    val _fuelObj = FuelEntry()
                    _fuelObj.plateCode = gCurrentVehicle?.vehicleID.toString()
                    _fuelObj.displayrefuelDate = refuelDate
                    _fuelObj.displayrefuelTime = refuelTime
                    _fuelObj.refuelTime = rflDatetime
                    _fuelObj.isReset = "N"
                    // Each number has its commas turned into dots before numFormat parses it, so
                    // both separators reach the parser as a dot. Text that cannot be parsed
                    // throws, and the catch drops the save without a message.
                    _fuelObj.odometer =
                        numFormat.parse(edtOdometer.text.toString().replace(",", ".")).toDouble()
                    _fuelObj.fuelinLitre =
                        numFormat.parse(edtLiter.text.toString().replace(",", ".")).toDouble()
                    _fuelObj.amount =
                        numFormat.parse(edtamount.text.toString().replace(",", ".")).toDouble()
                    _fuelObj.fuelCostPerLitre =
                        numFormat.parse(edtPrice_liter.text.toString().replace(",", ".")).toDouble()
                    _fuelObj.isFull = full
                    // Every record from this screen is tagged with category FUEL and isReset "N".
                    _fuelObj.serviceTypeCategoryCode = "FUEL"
                    // A bill is sent only when its close icon is visible and its bitmap exists;
                    // every other slot is sent as the literal text NA.
                    if ((img_bill_close.visibility == View.VISIBLE) && (conv_bm != null)) {
                        _fuelObj.billPath = bitmapToBase64(conv_bm!!)
                    } else
                        _fuelObj.billPath = "NA"
                    if ((img_bill_close1.visibility == View.VISIBLE) && (conv_bm1 != null)) {
                        _fuelObj.billPath1 = bitmapToBase64(conv_bm1!!)
                    } else
                        _fuelObj.billPath1 = "NA"
                    if ((img_bill_close2.visibility == View.VISIBLE) && (conv_bm2 != null)) {
                        _fuelObj.billPath2 = bitmapToBase64(conv_bm2!!)
                    } else
                        _fuelObj.billPath2 = "NA"
                    // The save's outcome arrives later through strFuelupdte; nothing here waits
                    // for it.
                    viewModel.updateFuelEntry(_fuelObj)
                    dismissProgress()
                }
            }
        } catch (ex: java.lang.Exception) {

        }
    }

    /**
     * Asks whether to copy the typed odometer into the vehicle. Yes calls updateOdometer, whose
     * result observer returns to the list; No returns to the list at once. The dialog cannot be
     * cancelled, so one of the two buttons must be pressed. It always returns true.
     */
    fun buildAlertDialogUpdateOdo(
        title: String,
        msg: String,
        buttonAcceptText: String,
        buttonCancelText: String
    ): Boolean {
        try {
            val dialog_builder = android.app.AlertDialog.Builder(this)
            dialog_builder.setTitle(title)
            dialog_builder.setMessage(msg)
            dialog_builder.setPositiveButton(
                buttonAcceptText,
                DialogInterface.OnClickListener { dialog, id ->
                    updateOdometer()
                    dialog.cancel()
                })
            dialog_builder.setNegativeButton(
                buttonCancelText,
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.cancel()
                    loadFuelLogList()
                })
            val alert = dialog_builder.create()
            alert.setCancelable(false)
            alert.show()
            return true
        } catch (ex: Exception) {

        }
        return true
    }

    fun updateOdometer() {
        try {
            if (!Factory_2.isNetworkAvailable(this)) {
                this.intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(this.intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val msg = resources.getString(R.string.lang_update_progress)
                showProgress(msg)
                // _odo is stored before the request because the strOdometer observer reads it when
                // the server answers.
                _odo = edtOdometer.text.toString()
                viewModelVehicleService.updateOdometer(_odo)
                dismissProgress()
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Each call builds a new dialog and overwrites the field, so only the latest dialog can be
     * dismissed through it.
     */
    fun showProgress(msg: String) {
        dialog = Factory_2.setProgressDialog(this, msg)
        dialog.show()
    }

    /**
     * Dismissal runs on the main thread one second later and reads the field at that moment, so it
     * closes whichever progress dialog is current then.
     */
    private fun dismissProgress() {
        handler.postDelayed({
            dialog.dismiss()
        }, 1000)
    }

    /**
     * Opens the picker on today's date every time; the chosen date comes back in onDateSet.
     */
    fun btnSelectDate_Click() {
        try {
            val cal = Calendar.getInstance()
            val day = cal[Calendar.DATE]
            val month = cal[Calendar.MONTH]
            val year = cal[Calendar.YEAR]
            val datePickerDialog =
                DatePickerDialog(this, R.style.DateTimePickerDialogTheme, this, year, month, day)
            datePickerDialog.show()
        } catch (ex: Exception) {

        }
    }

    /**
     * month is zero-based as in Calendar, so it indexes MONTHS and goes straight into cal.set.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        try {
            edtOdometerDate.setText(MONTHS[month] + dayOfMonth.toString() + "," + year.toString())
            val cal = Calendar.getInstance()
            cal.set(year, month, dayOfMonth)
            val dateFomat2 = dateDispalyFomat.format(cal.time)
            // Formatting and then parsing back through dateDispalyFomat keeps only the fields that
            // format prints; any field it does not print is lost from selectedDate.
            selectedDate = dateDispalyFomat.parse(dateFomat2)

            edtOdometerDate.setText(dateFomat2)
        } catch (ex: Exception) {

        }
    }

    /**
     * Passing false requests the 12-hour picker; the answer arrives in onTimeSet.
     */
    fun btnSelectTime_Click() {
        try {
            val cal = Calendar.getInstance()
            val hour = cal[Calendar.HOUR_OF_DAY]
            val minute = cal[Calendar.MINUTE]
            val timePickerDialog =
                TimePickerDialog(this, R.style.DateTimePickerDialogTheme, this, hour, minute, false)
            timePickerDialog.show()
        } catch (ex: Exception) {

        }
    }

    /**
     * Only the time text changes, and selectedDate keeps its own time of day. Save and delete read
     * the time from this text and upper-case it the same way.
     */
    override fun onTimeSet(view: TimePicker?, hour: Int, min: Int) {
        try {
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, min)
            val timeFormat = timeDispalyFomat.format(cal.time)
            edtOdometerTime.setText(timeFormat.uppercase())
        } catch (ex: Exception) {

        }
    }

    // Drops a trailing separator of the wrong culture, prefixes a lone separator with "0",
    // caps the odometer value and allows at most one decimal place.
    fun edtOdometer_TextChanged() {
        // With '.' as the separator: "123," loses the comma and stops; "." becomes "0."; "12.34"
        // is cut back to "12.3"; and "99999999" exceeds 9999999 and is cut to "9999999". Each cut
        // removes one trailing character.
        try {
            if (edtOdometer.text.toString() != "") {
                val previousOdometer = edtOdometer.text.toString()
                val cultureSpecificSeparator: Char =
                    SharedUtilityFunctions.getDecimalSeperatorSymbol(this@FuelLogAdd)
                if (cultureSpecificSeparator == '.') {
                    if (edtOdometer.text.toString()
                            .substring(edtOdometer.text.length - 1, edtOdometer.text.length) == ","
                    ) {
                        edtOdometer.setText(
                            edtOdometer.text.removeRange(
                                edtOdometer.text.length - 1,
                                edtOdometer.text.length
                            )
                        )
                        edtOdometer.setSelection(edtOdometer.text.length)
                        return
                    }
                } else {
                    if (edtOdometer.text.toString()
                            .substring(edtOdometer.text.length - 1, edtOdometer.text.length) == "."
                    ) {
                        edtOdometer.setText(
                            edtOdometer.text.removeRange(
                                edtOdometer.text.length - 1,
                                edtOdometer.text.length
                            )
                        )
                        edtOdometer.setSelection(edtOdometer.text.length)
                        return
                    }
                }
                if (edtOdometer.text.toString() == cultureSpecificSeparator.toString()) {
                    edtOdometer.setText("0" + edtOdometer.text)
                    edtOdometer.setSelection(edtOdometer.text.length)
                }
                // The text is parsed with the default locale's NumberFormat into a BigDecimal so
                // the cap comparison is exact.
                val nf = NumberFormat.getInstance(Locale.getDefault())
                var valueEntered = BigDecimal(nf.parse(edtOdometer.text.toString()).toString())
                val valueAllowed = BigDecimal.valueOf(9999999)
                if (valueEntered > valueAllowed) {
                    // Above the cap with a separator present, a character is removed only when
                    // more than one digit follows the separator.
                    if (previousOdometer.contains(cultureSpecificSeparator)) {
                        val currentValue = edtOdometer.text.toString()
                            .split(cultureSpecificSeparator)
                        if (currentValue[1].length > 1) {
                            edtOdometer.setText(
                                previousOdometer.removeRange(
                                    previousOdometer.length - 1,
                                    previousOdometer.length
                                )
                            )
                            edtOdometer.setSelection(edtOdometer.text.length)
                        }
                    } else {
                        edtOdometer.setText(
                            previousOdometer.removeRange(
                                previousOdometer.length - 1,
                                previousOdometer.length
                            )
                        )
                        edtOdometer.setSelection(edtOdometer.text.length)
                    }
                } else {
                    if (previousOdometer.contains(cultureSpecificSeparator)) {
                        val currentValue =
                            edtOdometer.text.split(cultureSpecificSeparator)
                        if (currentValue[1].length > 1) {
                            edtOdometer.setText(
                                previousOdometer.removeRange(
                                    previousOdometer.length - 1,
                                    previousOdometer.length
                                )
                            )
                            edtOdometer.setSelection(edtOdometer.text.length)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

    // Text-change handlers for the litre and amount fields, which trim or fix the decimal input as the user types.
    fun edtLiter_TextChanged() {
        // Same steps as the odometer handler, with a cap of 99999 and two decimals. With '.' as
        // the separator, "12.345" becomes "12.34" and "123456" becomes "12345". innerValue keeps
        // the text as it was before any "0" prefix.
        try {
            if (edtLiter.text.toString() != "") {
                var innerValue = edtLiter.text.toString()
                val decimalSeperatorSymbol =
                    SharedUtilityFunctions.getDecimalSeperatorSymbol(this)
                // Drop a trailing separator that does not match the configured one
                if (decimalSeperatorSymbol == '.') {
                    if (edtLiter.text.subSequence(edtLiter.text.length - 1, edtLiter.text.length).toString() == ",") {
                        edtLiter.setSelection(edtLiter.text.length)
                        edtLiter.setText(
                            edtLiter.text.removeRange(
                                edtLiter.text.length - 1,
                                edtLiter.text.length
                            )
                        )
                        return
                    }
                } else {
                    if (edtLiter.text.subSequence(edtLiter.text.length - 1, edtLiter.text.length).toString() == ".") {
                        edtLiter.setSelection(edtLiter.text.length)
                        edtLiter.setText(
                            edtLiter.text.removeRange(
                                edtLiter.text.length - 1,
                                edtLiter.text.length
                            )
                        )
                        return
                    }
                }
                if (edtLiter.text.toString() == decimalSeperatorSymbol.toString()) {
                    edtLiter.setText(
                        "0" + edtLiter.text.toString()
                    )
                    edtLiter.setSelection(edtLiter.text.length)
                }
                val f = NumberFormat.getInstance(Locale.getDefault())
                val bigDecimal =
                    BigDecimal(f.parse(edtLiter.text.toString()).toString())
                // Keep the value within range and at most two decimal places
                if (bigDecimal.compareTo(BigDecimal.valueOf(99999)) > 0) {
                    if (innerValue.contains(decimalSeperatorSymbol)) {
                        val data = edtLiter.text.split(decimalSeperatorSymbol)
                        if (data[1].length > 2) {
                            innerValue = innerValue.removeRange(
                                innerValue.length - 1,
                                (innerValue.length)
                            )
                            edtLiter.setText(innerValue)
                            edtLiter.setSelection(edtLiter.text.length)
                        }
                    } else {
                        innerValue = innerValue.removeRange(
                            innerValue.length - 1,
                            (innerValue.length)
                        )
                        edtLiter.setText(innerValue)
                        edtLiter.setSelection(edtLiter.text.length)
                    }
                } else {
                    if (innerValue.contains(decimalSeperatorSymbol)) {
                        val data = edtLiter.text.split(decimalSeperatorSymbol)
                        if (data[1].length > 2) {
                            innerValue = innerValue.removeRange(
                                innerValue.length - 1,
                                (innerValue.length)
                            )
                            edtLiter.setText(innerValue)
                            edtLiter.setSelection(edtLiter.text.length)
                        }
                    }
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * The cap here is 999999999, with two decimals. "1000000000" loses its last digit and becomes
     * "100000000", and "10.125" becomes "10.12".
     */
    fun edtamount_TextChanged() {
        try {
            if (edtamount.text.toString() != "") {
                var innerValue = edtamount.text.toString()
                val decimalSeperatorSymbol =
                    SharedUtilityFunctions.getDecimalSeperatorSymbol(this)
                // Drop a trailing separator that does not match the configured one
                if (decimalSeperatorSymbol == '.') {
                    if (edtamount.text.subSequence(edtamount.text.length - 1, edtamount.text.length).toString() == ",") {
                        edtamount.setText(
                            edtamount.text.removeRange(edtamount.text.length - 1, edtamount.text.length)
                        )
                        edtamount.setSelection(edtamount.text.length)
                        return
                    }
                } else {
                    if (edtamount.text.subSequence(edtamount.text.length - 1, edtamount.text.length).toString() == ".") {
                        edtamount.setText(
                            edtamount.text.removeRange(edtamount.text.length - 1, edtamount.text.length)
                        )
                        edtamount.setSelection(edtamount.text.length)
                        return
                    }
                }
                if (edtamount.text.toString() == decimalSeperatorSymbol.toString()) {
                    edtamount.setText(
                        "0" + edtamount.text.toString()
                    )
                    edtamount.setSelection(edtamount.text.length)
                }
                val f = NumberFormat.getInstance(Locale.getDefault())
                val bigDecimal =
                    BigDecimal(f.parse(edtamount.text.toString()).toString())
                // Keep the value within range and at most two decimal places
                if (bigDecimal.compareTo(BigDecimal.valueOf(999999999)) > 0) {
                    if (innerValue.contains(decimalSeperatorSymbol)) {
                        val data = edtamount.text.split(decimalSeperatorSymbol)
                        if (data[1].length > 2) {
                            innerValue = innerValue.removeRange(
                                innerValue.length - 1,
                                (innerValue.length)
                            )
                            edtamount.setText(innerValue)
                            edtamount.setSelection(edtamount.text.length)
                        }
                    } else {
                        innerValue = innerValue.removeRange(
                            innerValue.length - 1,
                            (innerValue.length)
                        )
                        edtamount.setText(innerValue)
                        edtamount.setSelection(edtamount.text.length)
                    }
                } else {
                    if (innerValue.contains(decimalSeperatorSymbol)) {
                        val data = edtamount.text.split(decimalSeperatorSymbol)
                        if (data[1].length > 2) {
                            innerValue = innerValue.removeRange(
                                innerValue.length - 1,
                                (innerValue.length)
                            )
                            edtamount.setText(innerValue)
                            edtamount.setSelection(edtamount.text.length)
                        }
                    }
                }
            }
        } catch (e: Exception) {

        }
    }

    // Handlers of the FuelLogAdd activity that tidy the price-per-liter field as it changes,
    // and that work out the missing value among liters, price and amount when the amount
    // field loses focus.
    // region UI functions
    fun edtPrice_liter_TextChanged()
    {
        // Follows the same steps as edtamount_TextChanged with the same 999999999 cap: "3.499" is
        // cut to "3.49" and "1234567890" to "123456789".
        try
        {

            if (edtPrice_liter.getText().toString() != "") {
                var prsd: String = edtPrice_liter.getText().toString()
                val decSep = SharedUtilityFunctions.getDecimalSeperatorSymbol (this)
                // Drop a trailing separator that does not match the locale's decimal separator
                if (decSep == '.') {
                    if (edtPrice_liter.getText().subSequence(edtPrice_liter.getText().length - 1, edtPrice_liter.getText().length).toString() == ",") {
                        edtPrice_liter.setText(edtPrice_liter.getText().removeRange(edtPrice_liter.getText().length - 1, edtPrice_liter.getText().length))
                        edtPrice_liter.setSelection(edtPrice_liter.getText().length)
                        return
                    }
                } else {
                    if (edtPrice_liter.getText().subSequence(edtPrice_liter.getText().length - 1, edtPrice_liter.getText().length).toString() == ".") {
                        edtPrice_liter.setText(edtPrice_liter.getText().removeRange(edtPrice_liter.getText().length - 1, edtPrice_liter.getText().length))
                        edtPrice_liter.setSelection(edtPrice_liter.getText().length)
                        return
                    }
                }
                if (edtPrice_liter.getText().toString().equals(decSep.toString()))
                {
                    edtPrice_liter.setText ("0" + edtPrice_liter.getText().toString());
                    edtPrice_liter.setSelection(edtPrice_liter.getText().length);
                }
                var format = NumberFormat.getInstance(Locale.getDefault())
                val enteredAmount = BigDecimal(format.parse(edtPrice_liter.getText().toString()).toString())
                val userAmount = BigDecimal.valueOf(999999999)
                val comparableAmount = enteredAmount.compareTo(userAmount)
                // Keep the value below the limit and at most two decimals by dropping the last typed character
                if (comparableAmount > 0) {
                        if (!prsd.contains(decSep)) {
                            var curText = prsd.removeRange(prsd.length - 1, prsd.length)
                            edtPrice_liter.setText(curText)
                            edtPrice_liter.setSelection(edtPrice_liter.getText().length)
                        } else {
                            val arrPrice = edtPrice_liter.getText().split(decSep)
                            if (arrPrice[1].length > 2) {
                                var curText = prsd.removeRange(prsd.length - 1, prsd.length)
                                edtPrice_liter.setText(curText)
                                edtPrice_liter.setSelection(edtPrice_liter.getText().length)
                            }
                    }
                } else {
                    if (prsd.contains(decSep)) {
                        val arrAmount = edtPrice_liter.getText().split(decSep)
                        if (arrAmount[1].length > 2) {
                            var curText = prsd.removeRange(prsd.length - 1, prsd.length)
                            edtPrice_liter.setText(curText)
                            edtPrice_liter.setSelection(edtPrice_liter.getText().length)
                        }
                    }
                }
            }
        }
        catch (ex:Exception)
        {

        }
    }
    
    fun edtamount_FocusChange()
    {
        try {
            if (!edtamount.isFocused ()) {
                 var txtamount:Double
                if (edtamount.getText().trim().length == 0) {
                    txtamount = 0.0
                } else {
                    txtamount = edtamount.getText().toString().replace(",", ".").trim().toDouble()
                }

                var txtousprice_liter:Double
                if (edtPrice_liter.getText().trim().length == 0) {
                    txtousprice_liter = 0.0
                } else {
                    txtousprice_liter = edtPrice_liter.getText().toString().replace(",", ".").trim().toDouble()
                }

                var txtliter:Double
                if (edtLiter.getText().trim().length == 0) {
                    txtliter = 0.0
                } else {
                    txtliter = edtLiter.getText().toString().replace(",", ".").trim().toDouble()
                }

                // At least two of the three values must be non-zero, or nothing is computed.
                if (txtamount == 0.0 && txtousprice_liter == 0.0) {
                    return
                }
                if (txtamount == 0.0 && txtliter == 0.0) {
                    return
                }
                if (txtliter == 0.0 && txtousprice_liter == 0.0) {
                    return
                }
                var newliter: Double
                // With all three filled, liters are recomputed from amount and price and replace
                // the typed liters. Amount 50 and price 3 give round(50 / 3 * 100) / 100.0 =
                // round(1666.67) / 100.0 = 16.67.
                if (txtamount > 0 && txtliter > 0 && txtousprice_liter > 0) {
                    newliter = Math.round(txtamount / txtousprice_liter * 100) / 100.0
                    // A result above 999.99 is refused with an alert and the field is pinned to
                    // 999.99; for example, amount 5000 at price 2 would give 2500.0.
                    if (newliter > 999.99) {
                        var mex = resources.getString(R.string.lang_FuelLog_exceedsmaxval)
                        var okLable = resources.getString(R.string.lang_ok)
                        GeneralUtil.ShowAlertDialogOnError(this, resources.getString(R.string.lang_FuelLog), mex,okLable)
                        edtLiter.setText("999.99")
                    } else {
                        edtLiter.setText(newliter.toString());
                    }

                }
                else
                    if(txtamount == 0.0)
                {
                    // Amount missing: price times liters, rounded to two decimals. For example,
                    // 2.5 * 20 gives 50.0.
                    newliter = Math.round(txtousprice_liter * txtliter * 100) / 100.0
                    edtamount.setText(newliter.toString());
                }
                else if(txtousprice_liter == 0.0)
                {
                    // Price missing: amount divided by liters. For example, 50 / 20 gives 2.5.
                    newliter = Math.round(txtamount / txtliter * 100) / 100.0
                    edtPrice_liter.setText(newliter.toString());
                }
                else if(txtliter == 0.0)//Liters missing: derive them from amount and price
                {
                    newliter = Math.round(txtamount / txtousprice_liter * 100) / 100.0
                    if (newliter > 999.99) {
                        var mex = resources.getString(R.string.lang_FuelLog_exceedsmaxval)
                        var okLable = resources.getString(R.string.lang_ok)
                        GeneralUtil.ShowAlertDialogOnError(this, resources.getString(R.string.lang_FuelLog), mex,okLable)
                        edtLiter.setText("999.99")
                    } else {
                        edtLiter.setText(newliter.toString());
                    }
                }
            }
        }
        catch (ex:Exception)
        {
        }
    }
    // endregion UI functions

    // When the liters field loses focus, fill in whichever of amount, price per liter
    // or liters is missing from the other two, rounded to two decimals.
    fun edtLiter_FocusChange() {

        // Same rules as edtamount_FocusChange. The all-filled case rewrites liters from amount and
        // price, so a liters value the user just typed is replaced when it disagrees: amount 60,
        // price 2 and liters 25 end with liters 30.0. With only the price empty, amount 60 and
        // liters 25 give price 2.4.
        try {
            if (false == edtLiter.isFocused) {


                var AmountOfGasoline: Double = 0.0
                if (edtamount.text.trim().length == 0) AmountOfGasoline =
                    0.0 else AmountOfGasoline =
                    edtamount.getText().toString().replace(",", ".").trim().toDouble()

                var ItemPrice: Double = 0.0
                if (edtPrice_liter.text.trim().length == 0) ItemPrice =
                    0.0 else ItemPrice =
                    edtPrice_liter.getText().toString().replace(",", ".").trim().toDouble()

                var nLiters: Double = 0.0
                if (edtLiter.text.trim().length == 0) nLiters =
                    0.0 else nLiters =
                    edtLiter.getText().toString().replace(",", ".").trim().toDouble()

                if ((AmountOfGasoline == 0.0) && (ItemPrice == 0.0)) return
                if ((AmountOfGasoline == 0.0) && (nLiters == 0.0)) return
                if ((nLiters == 0.0) && (ItemPrice == 0.0)) return

                if (((AmountOfGasoline > 0.0) && (nLiters > 0.0)) && (ItemPrice > 0.0)) {
                    val costprice: Double =
                        Math.round(AmountOfGasoline / ItemPrice * 100) / 100.0
                    if (costprice.toDouble() > 999.99) {
                        val msg = resources.getString(R.string.lang_FuelLog_exceedsmaxval)
                        val txtok = resources.getString(R.string.lang_ok)
                        val txttitlemsg = resources.getString(R.string.lang_FuelLog)
                        GeneralUtil.Factory_2.ShowAlertDialogOnError(
                            this, txttitlemsg,
                            msg, txtok
                        )
                        edtLiter.setText("999.99")
                    } else edtLiter.setText(costprice.toString())

                } else if (AmountOfGasoline == 0.0) {

                    val midprice: Double =
                        Math.round(ItemPrice * nLiters * 100) / 100.0
                    edtamount.setText(midprice.toString())

                } else if (ItemPrice == 0.0) {


                    val totalprice: Double =
                        Math.round(AmountOfGasoline / nLiters * 100) / 100.0
                    edtPrice_liter.setText(totalprice.toString())

                } else if (nLiters == 0.0) {
                    val nvalue: Double =
                        Math.round(AmountOfGasoline / ItemPrice * 100) / 100.0

                    if (nvalue.toDouble() > 999.99) {
                        val msg = resources.getString(R.string.lang_FuelLog_exceedsmaxval)
                        val txtok = resources.getString(R.string.lang_ok)
                        val txttitlemsg = resources.getString(R.string.lang_FuelLog)
                        GeneralUtil.Factory_2.ShowAlertDialogOnError(
                            this, txttitlemsg,
                            msg, txtok
                        )
                        edtLiter.setText("999.99")
                    } else edtLiter.setText(nvalue.toString())
                }


            }
        } catch (ex: Exception) {
        }
    }

    // Same recalculation as edtLiter_FocusChange, run when the price per liter field loses focus.
    fun edtPrice_liter_FocusChange() {

        // Identical to edtLiter_FocusChange. Clearing the amount while leaving price 1.8 and
        // liters 40 fills the amount with round(72.0 * 100) / 100.0 = 72.0.
        try {
            if (false == edtPrice_liter.isFocused) {


                var AmountOfGasoline: Double = 0.0
                if (edtamount.text.trim().length == 0) AmountOfGasoline =
                    0.0 else AmountOfGasoline =
                    edtamount.getText().toString().replace(",", ".").trim().toDouble()

                var ItemPrice: Double = 0.0
                if (edtPrice_liter.text.trim().length == 0) ItemPrice =
                    0.0 else ItemPrice =
                    edtPrice_liter.getText().toString().replace(",", ".").trim().toDouble()

                var nLiters: Double = 0.0
                if (edtLiter.text.trim().length == 0) nLiters =
                    0.0 else nLiters =
                    edtLiter.getText().toString().replace(",", ".").trim().toDouble()

                if (((AmountOfGasoline == 0.0) && (ItemPrice == 0.0))) return
                if (((AmountOfGasoline == 0.0) && (nLiters == 0.0))) return
                if (((nLiters == 0.0) && (ItemPrice == 0.0))) return

                if (((AmountOfGasoline > 0.0) && (nLiters > 0.0)) && (ItemPrice > 0.0)) {
                    val costprice: Double =
                        Math.round(AmountOfGasoline / ItemPrice * 100) / 100.0
                    if (costprice.toDouble() > 999.99) {
                        val msg = resources.getString(R.string.lang_FuelLog_exceedsmaxval)
                        val txtok = resources.getString(R.string.lang_ok)
                        val txttitlemsg = resources.getString(R.string.lang_FuelLog)
                        GeneralUtil.Factory_2.ShowAlertDialogOnError(
                            this, txttitlemsg,
                            msg, txtok
                        )
                        edtLiter.setText("999.99")
                    } else edtLiter.setText(costprice.toString())


                } else if (AmountOfGasoline == 0.0) {

                    val midprice: Double =
                        Math.round(ItemPrice * nLiters * 100) / 100.0
                    edtamount.setText(midprice.toString())

                } else if (ItemPrice == 0.0) {


                    val totalprice: Double =
                        Math.round(AmountOfGasoline / nLiters * 100) / 100.0
                    edtPrice_liter.setText(totalprice.toString())

                } else if (nLiters == 0.0) {

                    val nvalue: Double =
                        Math.round(AmountOfGasoline / ItemPrice * 100) / 100.0
                    if (nvalue.toDouble() > 999.99) {
                        val msg = resources.getString(R.string.lang_FuelLog_exceedsmaxval)
                        val txtok = resources.getString(R.string.lang_ok)
                        val txttitlemsg = resources.getString(R.string.lang_FuelLog)
                        GeneralUtil.Factory_2.ShowAlertDialogOnError(
                            this, txttitlemsg,
                            msg, txtok
                        )
                        edtLiter.setText("999.99")
                    } else edtLiter.setText(nvalue.toString())


                }
            }


        } catch (ex: Exception) {

        }
    }

    /**
     * Shows the lang_update_odo_msg text in an alert when the note row under the odometer is
     * tapped.
     */
    fun layoutNote_Click() {
        try {

            val msg = this.resources.getString(R.string.lang_update_odo_msg)
            val txtok = this.resources.getString(R.string.lang_ok)
            val txttitlemsg = this.resources.getString(R.string.lang_FuelLog)
            GeneralUtil.Factory_2.ShowAlertDialogOnError(this, txttitlemsg, msg, txtok)

        } catch (ex: java.lang.Exception) {
        }


    }


    /**
     * Confirmation for deleting the entry being edited. Only Yes calls acceptDelete_Click; No just
     * closes the dialog. Tapping outside does not cancel it, and it always returns true.
     */
    fun buildAlertDialogDelete(
        title: String,
        msg: String,
        buttonAcceptText: String,
        buttonCancelText: String,
    ): Boolean {

        try {
            var alert: android.app.AlertDialog.Builder =
                android.app.AlertDialog.Builder(this)
            alert.setTitle(title)
            alert.setMessage(msg)

            alert.setPositiveButton(buttonAcceptText,
                DialogInterface.OnClickListener { di, i ->
                    acceptDelete_Click()
                    di.cancel()
                })

            alert.setNegativeButton(buttonCancelText,
                DialogInterface.OnClickListener { di, i ->
                    di.cancel()
                })

            var dialog1 = alert.create()
            dialog1.setCancelable(false)
            dialog1.show()

        } catch (ex: java.lang.Exception) {
        }
        return true
    }

    /**
     * Replaces this screen with the fuel log list. The observers in initObserve end here after a
     * save, an odometer update or a delete.
     */
    private fun loadFuelLogList() {

        intent = Intent(this, FuelLogList::class.java)

        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

    }

    /**
     * Sends a delete for the entry being edited. The request carries the whole form, built the
     * same way as in btnSubmit_Click, with rflDatetime identifying the record. The outcome arrives
     * through strFueldel.
     */
    fun acceptDelete_Click() {
        try {

            //check if there is Internet or Not
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                //show no internet
                intent = Intent(this, NoInternetPage::class.java)


                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

            } else {
                //Show Progress dialog
                var msg = resources.getString(R.string.lang_fetching)
                showProgress(msg)



                // The date comes from selectedDate and the time from the displayed text, as on
                // save.
                val date = SharedUtilityFunctions.dateFomat_Slash.format(selectedDate)
                val time = edtOdometerTime.text.toString().uppercase(Locale.getDefault())
                val full = if (switch1.isChecked) "Y" else "N"
                var element = FuelEntry()
                element.plateCode = SharedUtilityFunctions.gCurrentVehicle?.vehicleID.toString()
                element.displayrefuelDate = (date)
                element.displayrefuelTime = (time)
                element.refuelTime = rflDatetime

                element.isReset = ("N")

                element.odometer =
                    SharedUtilityFunctions.numFormat.parse(edtOdometer.text.toString().replace(",", '.'.toString())).toDouble()
                element.fuelinLitre =
                    SharedUtilityFunctions.numFormat.parse(edtLiter.text.toString().replace(",", '.'.toString())).toDouble()
                element.amount =
                    SharedUtilityFunctions.numFormat.parse(edtamount.text.toString().replace(",", '.'.toString())).toDouble()
                element.fuelCostPerLitre =
                    SharedUtilityFunctions.numFormat.parse(edtPrice_liter.text.toString().replace(",", '.'.toString()))
                        .toDouble()
                element.isFull = (full)
                element.serviceTypeCategoryCode = ("FUEL")
                if (img_bill_close.visibility == View.VISIBLE) {
                    if (conv_bm != null)
                        element.billPath = bitmapToBase64(conv_bm!!);
                    else
                        element.billPath = ("NA");
                } else element.billPath = ("NA");

                if (img_bill_close1.visibility == View.VISIBLE) {
                    if (conv_bm1 != null)
                        element.billPath1 = bitmapToBase64(conv_bm1!!);
                    else
                        element.billPath1 = ("NA");
                } else element.billPath1 = ("NA");

                if (img_bill_close2.visibility == View.VISIBLE) {
                    if (conv_bm2 != null)
                        element.billPath2 = bitmapToBase64(conv_bm2!!);
                    else
                        element.billPath2 = ("NA");
                } else element.billPath2 = ("NA");

                // The delete's result is handled by the strFueldel observer; the progress dialog
                // closes one second later either way.
                viewModel.deleteCompletedFuelLog(element);

                dismissProgress()
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Asks the server for the stored bill images of the record keyed by rflDatetime. The fuelEntry
     * observer decodes them and closes the progress dialog shown here. Without a network the
     * screen is replaced by NoInternetPage.
     */
    fun getBills() {
        try {

            //check if there is Internet or Not
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                //show no internet
                intent = Intent(this, NoInternetPage::class.java)


                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

            } else {
                //Show Progress dialog
                var msg = resources.getString(R.string.lang_fetching)
                showProgress(msg)

                val _rflDatetime = rflDatetime
                if (_rflDatetime != null)
                    // No key means there is no stored record to ask about, so no request is made.
                    viewModel.getFuelEntriesBillImage(_rflDatetime)


            }
        } catch (e: Exception) {

        }
    }

    /**
     * Decodes base64 text into a bitmap. Malformed base64 makes decode throw and the method
     * returns null; bytes that are not an image also yield null from BitmapFactory.
     */
    fun base64ToBitmap(base64String: String?): Bitmap? {
        return try {
            val imageByteArray = Base64.decode(base64String, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
        } catch (e: Exception) {
            null
        }

    }

    /**
     * Encodes the full bitmap as PNG, which ignores the quality value, and then as base64.
     * Base64.DEFAULT wraps lines, so the text contains line breaks. It returns an empty string if
     * encoding fails.
     */
    fun bitmapToBase64(bitmap: Bitmap): String? {
        return try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray: ByteArray = byteArrayOutputStream.toByteArray()
            val encoded: String = Base64.encodeToString(byteArray, Base64.DEFAULT)
            encoded
        } catch (e: Exception) {
            ""
        }

    }

    /**
     * Opens a bottom sheet for the bill on the current pager page. The list passed in must be in
     * page order, because the current item index selects from it.
     */
    fun viewPager_LongClick(imgsave:  List<ImageView>) {
        try {
            saveimg = imgsave.get(viewPager.getCurrentItem())

            mBottomSheetDialog = android.app.Dialog(
                this,
                R.style.MaterialDialogSheet
            )
            mBottomSheetDialog.setContentView(R.layout.popup_item)
            mBottomSheetDialog.setCancelable(true)
            (mBottomSheetDialog.findViewById(R.id.ll_savetophone) as LinearLayout).setOnClickListener(
                object :
                    View.OnClickListener {
                    override fun onClick(view: View?) {

                        savetoPhone_Btn_Click()
                    }
                })
            mBottomSheetDialog.getWindow()?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );

            mBottomSheetDialog.getWindow()?.setGravity(Gravity.BOTTOM);

            mBottomSheetDialog.show()
        } catch (e: Exception) {
        }
    }

    fun savetoPhone_Btn_Click() {
        try {
            // This works only when the page shows a BitmapDrawable; any other drawable makes the
            // cast throw and the catch ends the save without a message.
            val bitmapDrawable = saveimg?.drawable as BitmapDrawable
            val bitmap = bitmapDrawable.bitmap

            createDirectoryForPictures()
            val path = "${ImagInfo._dir?.path.toString()}" + "/" + String.format("fuelbill_{0}.jpg", Date())


            var out: ByteArrayOutputStream? = null
            out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()


            // Asks the media scanner to index the file at path so gallery apps can list it.
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val f = File(path)
            val contentUri = Uri.fromFile(f)
            intent.setData(contentUri)
            sendBroadcast(intent)
            Toast.makeText(this, resources.getString(R.string.msg_downloaded), Toast.LENGTH_SHORT)
                .show()

            mBottomSheetDialog.hide()

        } catch (e: Exception) {
        }
    }

    /**
     * Points the shared ImagInfo._dir at the FuelBills folder and creates it if absent.
     * createDirectoryForCamera also sets ImagInfo._dir, so whichever ran last decides the folder
     * that later code uses.
     */
    fun createDirectoryForPictures() {
        try {
            val FuelBills = "FuelBills"

            ImagInfo._dir =
                File(Environment.getDataDirectory().toString() + FuelBills)
            if (!ImagInfo._dir!!.exists()) {
                ImagInfo._dir?.mkdirs()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the bitmaps loaded in edit mode. For each non-null conv_bm it scales a copy to the
     * slot's layout size, rounds it, shows the close icon and reveals the next slot, keeping the
     * close-icon rule that save relies on. Scaling needs fixed pixel sizes in the layout, since
     * createScaledBitmap rejects sizes that are not positive.
     */
    fun loadBillImage() {
        try {
            if (conv_bm != null) {

                val newBitmap: Bitmap = Bitmap.createScaledBitmap(
                    conv_bm!!,
                    img_bill.getLayoutParams().width,
                    img_bill.getLayoutParams().height,
                    true
                )
                rounded_bm = getRoundedRectBitmap(newBitmap, 100)
                img_bill.setImageBitmap(rounded_bm)
                img_bill.setBackgroundResource(R.drawable.circle_shadow_dark)
                (img_bill_close.setVisibility(View.VISIBLE))
                img_bill.setVisibility(View.VISIBLE)
                img_bill1.setVisibility(View.VISIBLE)

            }
            if (conv_bm1 != null) {

                val newBitmap: Bitmap = Bitmap.createScaledBitmap(
                    conv_bm1!!,
                    img_bill1.getLayoutParams().width,
                    img_bill1.getLayoutParams().height,
                    true
                )
                rounded_bm = getRoundedRectBitmap(newBitmap, 100)
                img_bill1.setImageBitmap(rounded_bm)
                img_bill1.setBackgroundResource(R.drawable.circle_shadow_dark)
                (img_bill_close1.setVisibility(View.VISIBLE))
                img_bill1.setVisibility(View.VISIBLE)
                img_bill2.setVisibility(View.VISIBLE)

            }
            if (conv_bm2 != null) {

                val newBitmap: Bitmap = Bitmap.createScaledBitmap(
                    conv_bm2!!,
                    img_bill2.getLayoutParams().width,
                    img_bill2.getLayoutParams().height,
                    true
                )
                rounded_bm = getRoundedRectBitmap(newBitmap, 100)
                img_bill2.setImageBitmap(rounded_bm)
                img_bill2.setBackgroundResource(R.drawable.circle_shadow_dark)
                (img_bill_close2.setVisibility(View.VISIBLE))
                img_bill2.setVisibility(View.VISIBLE)

            }

        } catch (e: Exception) {
        }
    }

    // Clips the bitmap to an oval with half its width and height as corner radii
    fun getRoundedRectBitmap(bitmap: Bitmap, pixels: Int): Bitmap? {
        var result: Bitmap? = null
        try {
            result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint()
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            val rectF = RectF(rect)
            paint.setAntiAlias(true)
            // With SRC_IN, the second draw keeps source pixels only where the oval was painted, so
            // the green fill never shows and the corners stay transparent. A 200 x 120 bitmap gets
            // radii 100 and 60. The method returns null if creating the result fails.
            canvas.drawARGB(0, 0, 0, 0)
            paint.setColor(Color.GREEN)
            canvas.drawRoundRect(rectF, ((bitmap.width / 2).toFloat()), ((bitmap.height / 2).toFloat()), paint)
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            canvas.drawBitmap(bitmap, rect, rect, paint)

            System.gc()
        } catch (e: Exception) {
        }
        return result
    }

    // Shows the stored bill images when the tapped slot already holds one, otherwise asks for a new photo
    fun imgbill_Click(view: View) {
        // Before Android 6 (M) permissions are granted at install, so the chooser opens directly;
        // from M on, getPermissions checks them first.
        try {
            bill_Image = view as ImageView
            var showBillImgPopup: Boolean = false
            if (((bill_Image == img_bill2) and (conv_bm2 != null)) or
                ((bill_Image == img_bill1) and (conv_bm1 != null)) or
                ((bill_Image == img_bill) and (conv_bm != null))
            ) {
                showBillImgPopup = true
            }
            if (!showBillImgPopup) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getPermissions()
                } else {
                    showChooser()
                }
            } else {
                // The pager is refilled from the current bitmaps on every tap, so it reflects any
                // slot cleared since the last view.
                loadViewPager()
                frame_bill.visibility = View.VISIBLE
            }
        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * Opens the chooser only when all three permissions are held. Otherwise it requests the whole
     * set with request code 0, and showChooser is not called in this pass.
     */
    private fun getPermissions() {
        try {
            var hasCamera: Boolean = false
            var hasRead: Boolean = false
            var hasWrite: Boolean = false
            if (ContextCompat.checkSelfPermission(this, PermissionSet.get(0)) == PackageManager.PERMISSION_GRANTED)
                hasCamera = true
            if (ContextCompat.checkSelfPermission(this, PermissionSet.get(1)) == PackageManager.PERMISSION_GRANTED)
                hasRead = true
            if (ContextCompat.checkSelfPermission(this, PermissionSet.get(2)) == PackageManager.PERMISSION_GRANTED)
                hasWrite = true
            allPermissionsGranted = (hasCamera and hasRead and hasWrite)
            if (!allPermissionsGranted) {
                ActivityCompat.requestPermissions(this,
                    PermissionSet.toTypedArray(), 0)
            } else {
                showChooser()
            }
        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * Item 0 is the library and item 1 the camera. photoChoiceDialogSelected maps positions in
     * that order, so reordering the array swaps the actions.
     */
    fun showChooser() {
        try {
            val items: Array<String> = arrayOf(
                resources.getString(R.string.lang_library),
                resources.getString(R.string.lang_take_photo)
            )
            val dialog = android.app.AlertDialog.Builder(this)
            dialog.setCancelable(true)
            dialog.setTitle(resources.getString(R.string.lang_add_photo))
            dialog.setNegativeButton(resources.getString(R.string.lang_Cancel)) { cancelDialog, _ ->
                cancelDialog.dismiss()
            }
            dialog.setItems(items, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    photoChoiceDialogSelected(which)
                }
            })
            dialog.show()
        } catch (ex: Exception) {

        }
    }

    /**
     * Builds the gallery from the non-null slot bitmaps in slot order, so an empty slot does not
     * leave a blank page.
     */
    fun loadViewPager() {
        try {
            val BillImags: FuelBillCatalog? = FuelBillCatalog()
            SharedUtilityFunctions.billcount = 2
            var bImagelst = mutableListOf<Bitmap>()
            if (conv_bm != null)
                bImagelst.add(conv_bm!!)
            if (conv_bm1 != null)
                bImagelst.add(conv_bm1!!)
            if (conv_bm2 != null)
                bImagelst.add(conv_bm2!!)
            // The pager is set to half the screen height before the adapter is attached.
            val layoutParams: ViewGroup.LayoutParams = viewPager.getLayoutParams()
            layoutParams.height = resources.displayMetrics.heightPixels / 2
            viewPager.requestLayout()
            val pagerAdapter = BillPageAdapter(this, bImagelst)
            viewPager.setAdapter(pagerAdapter)
        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * Position 0 opens the library; any other position opens the camera.
     */
    fun photoChoiceDialogSelected(select: Int) {
        try {
            if (select == 0)
                getPhotoFromLibrary()
            else
                getPhotoFromCamera()
        } catch (ex: java.lang.Exception) {}
    }

    /**
     * Launches a picker for JPEG or PNG images and records a target file in ImagInfo._file.
     */
    fun getPhotoFromLibrary() {
        try {
            createDirectoryForCamera()
            val libraryIntent = Intent(Intent.ACTION_PICK)
            val mimeTypes: Array<String> = arrayOf("image/jpeg", "image/png", "image/jpg")
            libraryIntent.type = "image/*"
            libraryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            val currentTimeMillis = Date()
            // From Android 9 on, the library result handler and compressImage use this file's path
            // as the image path.
            ImagInfo._file = File(ImagInfo._dir, String.format("fuelbill{0}.jpg",currentTimeMillis))
            picUri = Uri.fromFile(ImagInfo._file)
            libraryIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri)
            resultLauncherPhotoFromLibrary.launch(
                Intent.createChooser(
                    libraryIntent,
                    resources.getString(R.string.action_using)
                )
            )
        }
        catch (ex: java.lang.Exception) {}
    }

    // Handles the result of picking a bill photo from the library
    fun doOnActivityResultPhotoFromLibrary(result: ActivityResult) {
        // The path decides whether the picked type is jpg, jpeg or png. From Android 9 (P) it is
        // the file recorded by getPhotoFromLibrary; before that it is the path found by
        // getPathToImage. Any other type shows the bill-type alert.
        try {
            val data = result.data
            picUri = data?.data
            var fixedImgPath: String? = ""
            if (CVersion >= Build.VERSION_CODES.P)
                fixedImgPath = ImagInfo._file?.getPath()
            else
                fixedImgPath = getPathToImage(picUri)

            var picType: String? = null
            if (fixedImgPath != null) {
                // Takes the text after the last dot and lower-cases it, so "bill.PNG" gives "png".
                // A path without a dot yields the whole path, which fails the check.
                picType =
                    fixedImgPath.substring(fixedImgPath.lastIndexOf('.') + 1)
                picType = picType.lowercase()
            }
            if (picType == "jpg" || picType == "jpeg" || picType == "png") {

                val imgLengthkb = File(fixedImgPath).length() / 1024
                val bmap = compressImage(picUri, true)

                    if (bmap != null) {
                        // The limit compares byteCount / 8192 with 256. A 612 x 816 ARGB_8888
                        // bitmap has 1,997,568 bytes, giving 243, which passes. A 700 x 900 bitmap
                        // has 2,520,000 bytes, giving 307, which is refused with the size alert.
                        val kiloByte = bmap.byteCount / 8192
                        if (kiloByte <= 256) {
                            val scaled_bm = Bitmap.createScaledBitmap(
                                bmap, bill_Image.width, bill_Image.height, true
                            )
                            rounded_bm = getRoundedRectBitmap(scaled_bm, 100)
                            bill_Image.setPadding(15, 15, 15, 15)
                            bill_Image.setImageBitmap(rounded_bm)
                            bill_Image.setBackgroundResource(R.drawable.circle_shadow_dark)
                            btnSubmit.text = (resources.getString(R.string.save_changes))
                            // The picture is stored in the conv_bm field of the tapped slot, its
                            // close icon marks the slot as filled, and the next slot is revealed;
                            // filling the third slot reveals nothing further.
                            if (bill_Image.id == img_bill.id) {
                                conv_bm = bmap
                                img_bill_close.visibility = View.VISIBLE
                                img_bill1.visibility = View.VISIBLE
                            } else if (bill_Image.id == img_bill1.id) {
                                conv_bm1 = bmap
                                img_bill_close1.visibility = View.VISIBLE
                                img_bill2.visibility = View.VISIBLE
                            } else if (bill_Image.id == img_bill2.id) {
                                conv_bm2 = bmap
                                img_bill_close2.visibility = View.VISIBLE
                            }
                        } else {
                            val message: String = resources.getString(R.string.lang_bill_size)
                            val buttonText = resources.getString(R.string.lang_ok)
                            val title: String = resources.getString(R.string.lang_fuel)
                            GeneralUtil.Factory_2.ShowAlertDialogOnError(
                                this@FuelLogAdd, title, message, buttonText
                            )
                        }

                    } else
                    {
                        // A failed decode clears the tapped slot through setDefaultImageResource,
                        // which also moves any later bills forward.
                        setDefaultImageResource(bill_Image)
                        if (bill_Image.id == img_bill.id) {
                            img_bill_close.visibility = View.INVISIBLE
                        } else if (bill_Image.id == img_bill1.id) {
                            img_bill_close1.visibility = View.INVISIBLE
                        } else if (bill_Image.id == img_bill2.id) {
                            img_bill_close2.visibility = View.INVISIBLE
                        }
                    }
            }
            else
                {
                    val message: String = resources.getString(R.string.lang_bill_type)
                    val buttonText = resources.getString(R.string.lang_ok)
                    val title: String = resources.getString(R.string.lang_fuel)
                    GeneralUtil.Factory_2.ShowAlertDialogOnError(
                        this@FuelLogAdd, title, message, buttonText
                    )
                }

        } catch (ex: java.lang.Exception) {}
    }

    /**
     * Prefers a Uri carried in the result. When the result has no Uri, as can happen when the
     * camera wrote to EXTRA_OUTPUT, the Uri set by getPhotoFromCamera is used.
     */
    fun doOnActivityResultPhotoFromCamera(result: ActivityResult) {
        try {
            var compressImage : Bitmap? = null
            val data = result.data
            if (data != null) {
                if (data.data != null) {
                    picUri = data.data
                } else {
                    picUri = getCaptureImageOutputUri()
                }
            } else {
                picUri = getCaptureImageOutputUri()
            }
            compressImage = compressImage(picUri,false)
            if (compressImage != null) {
                // Same size rule as for library photos: byteCount / 8192 must not exceed 256.
                val fuel_img_size = (compressImage!!.byteCount/8192)
                if(fuel_img_size <= 256) {
                    val px = bill_Image.width
                    val scaledImage = Bitmap.createScaledBitmap(compressImage, px, bill_Image.height, true)
                    rounded_bm = getRoundedRectBitmap(scaledImage, 100)
                    bill_Image.setPadding(15, 15, 15, 15)
                    bill_Image.setImageBitmap(rounded_bm)
                    btnSubmit.text = resources.getString(R.string.save_changes)
                    bill_Image.setBackgroundResource(R.drawable.circle_shadow_dark)
                    if (bill_Image.id == img_bill.id) {
                        conv_bm = compressImage
                        img_bill_close.visibility = View.VISIBLE
                        img_bill1.visibility = View.VISIBLE
                    } else if (bill_Image.id == img_bill1.id) {
                        conv_bm1 = compressImage
                        img_bill_close1.visibility = View.VISIBLE
                        img_bill2.visibility = View.VISIBLE
                    } else if (bill_Image.id == img_bill2.id) {
                        conv_bm2 = compressImage
                        img_bill_close2.visibility = View.VISIBLE
                    }
                    // Once the bitmap is held in memory, the capture folder is emptied so photos
                    // do not pile up there.
                    deleteAllFolderContents()
                }else{
                    val bill_error = resources.getString(R.string.lang_bill_size)
                    val ok = resources.getString(R.string.lang_ok)
                    val title = resources.getString(R.string.lang_fuel)
                    GeneralUtil.Factory_2.ShowAlertDialogOnError(this,title,bill_error,ok)
                }
            } else {
                setDefaultImageResource(bill_Image)
                if (bill_Image.id == img_bill.id) {
                    img_bill_close.visibility = View.INVISIBLE
                } else if (bill_Image.id == img_bill1.id) {
                    img_bill_close1.visibility = View.INVISIBLE
                } else if (bill_Image.id == img_bill2.id) {
                    img_bill_close2.visibility = View.INVISIBLE
                }
            }
        } catch (exception: Exception) {
        }
    }

    /**
     * Names the capture file with a timestamp and places it under the shared ImagInfo._dir that
     * createDirectoryForCamera just set.
     */
    fun getPhotoFromCamera() {
        try {
            createDirectoryForCamera()
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val timeStamp = SimpleDateFormat("yyyyMMdd'T'HHmmss").format(Date())
            val photo_name = "picture_$timeStamp.jpg"
            ImagInfo._file = File(ImagInfo._dir, String.format(photo_name))
            if (CVersion < 28) {
                picUri = Uri.fromFile(ImagInfo._file)
            } else {
                val file = ImagInfo._file
                if (file != null) picUri = FileProvider.getUriForFile(
                    this,
                    packageName + ".provider", file
                )
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri)
            resultLauncherPhotoFromCamera.launch(intent)

        } catch (exception: Exception) {
        }
    }

    /**
     * Below Android 9 the FuelBillsCam folder sits in the public Pictures directory; from 9 on it
     * sits in the app's own external Pictures directory, which needs no storage permission. mkdir
     * creates only the last level, so the parent must already exist.
     */
    fun createDirectoryForCamera() {
        try {
            ImagInfo._dir = if (CVersion < 28) {

                File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    ),
                    "FuelBillsCam"
                )

            } else {
                File(
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "FuelBillsCam"
                )

            }
            if (!ImagInfo._dir!!.exists()) ImagInfo._dir?.mkdir()
        } catch (exception: Exception) {
        }
    }

    /**
     * Returns picUri as getPhotoFromCamera set it, or null if the directory lookup throws.
     */
    fun getCaptureImageOutputUri(): Uri? {
        return try {
            // the pictures directory is looked up, but the result is not used
            if (CVersion < 28) {
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                )
            } else {
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            }
            picUri
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * Decodes the picked or captured image, reduces it to fit 612 x 816 and re-encodes it as JPEG
     * at quality 80. A null uri becomes the text "null"; opening the stream below then throws and
     * the method returns null, which the callers treat as no picture.
     */
    fun compressImage(uri: Uri?, gal: Boolean): Bitmap? {
        return try {
            var imagePath: String? = null
            val filePath         = uri.toString()
            val boundsStream: InputStream?
            var actualHeight     = 0
            var actualWidth      = 0
            var b : Bitmap? = null
            val options: BitmapFactory.Options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            imagePath = if(gal) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    getPathToImage(picUri)
                } else {
                    ImagInfo._file?.path
                }
            } else {
                filePath
            }

            // First attempt at a decode from the file path; on OutOfMemoryError it retries at half
            // size. The bounds and stream decodes below work from the Uri instead.
            try {
                b = BitmapFactory.decodeFile(imagePath)
            } catch (exception: OutOfMemoryError) {
                try {
                    options.inSampleSize = 2
                    b = BitmapFactory.decodeFile(imagePath, options)
                } catch (e: Exception) {
                }
            }
            // decode with inJustDecodeBounds=true to read the dimensions only
            boundsStream = this.contentResolver.openInputStream(Uri.parse(filePath))
            // Only the dimensions are filled in because inJustDecodeBounds is still true; they are
            // kept in options.outWidth and outHeight for the ratios below.
            BitmapFactory.decodeStream(boundsStream, null, options)
            actualHeight = options.outHeight
            actualWidth = options.outWidth
            val imgRatio = actualWidth.toFloat() / actualHeight.toFloat()
            // Targets fit within 612 wide by 816 high and keep the aspect ratio. A 2000 x 4000
            // image (ratio 0.5, under 0.75) becomes 408 x 816; a 4000 x 2000 image (ratio 2.0)
            // becomes 612 x 306; a ratio of exactly 0.75 maps to 612 x 816. Images already within
            // both limits keep their size.
            if(actualHeight > 816 || actualWidth > 612) {
                if (imgRatio < 0.75) {
                    actualWidth = (816.toFloat() / actualHeight.toFloat() * actualWidth.toFloat()).toInt()
                    actualHeight = 816
                } else if (imgRatio > 0.75) {
                    actualHeight = (612F / actualWidth.toFloat() * actualHeight.toFloat()).toInt()
                    actualWidth = 612
                } else {
                    actualHeight = 816
                    actualWidth = 612
                }
            }
            // Through calculateInSampleSize, a 3000 x 4000 image with a 612 x 816 target gives
            // round(4000 / 816) = 5 and round(3000 / 612) = 5, so every fifth pixel is kept.
            // inTempStorage gives the decoder a 16 KB scratch buffer.
            options.inSampleSize = calculateInSampleSize(options,actualWidth,actualHeight)
            options.inJustDecodeBounds = false
            options.inTempStorage = ByteArray(16 * 1024)

            var orientation = 0
            try {
                val img_file2 = File(filePath)
                try {
                    // For camera photos the EXIF file is the one of that name inside
                    // ImagInfo._dir. If EXIF cannot be read, orientation stays 0 and no rotation
                    // is applied.
                    val exif = ExifInterface(
                        if (gal) img_file2.name.replace(
                            "%2F",
                            "/",
                            false
                        ) else "${ImagInfo._dir?.path}/${img_file2.name}"
                    )
                    orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED
                    )
                } catch (e: Exception) {
                }
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                val imageStream =
                    this.contentResolver.openInputStream(Uri.parse(filePath))
                // The second decode reads the stream with the sample size and replaces the bitmap
                // from the first attempt.
                b = BitmapFactory.decodeStream(imageStream, null, options)

            } catch (exception: OutOfMemoryError) {

                // load the bitmap as per the inSampleSize factor
                options.inSampleSize = 2
                try {
                    b = BitmapFactory.decodeFile(imagePath, options)
                } catch (e: Exception) {
                }
            }

            var scaledBitmap  : Bitmap? = null
            // With a rotation, the result is the rotated decode; otherwise it is a bitmap of the
            // target size that the decode is drawn into below.
            if (orientation > 1) {
                // EXIF 6 means a turn of 90 degrees clockwise, 8 means 270 and 3 means 180; every
                // other value above 1 gets 90. createBitmap with the matrix produces the upright
                // copy, and a missing decode leaves the result null.
                try {
                    val m = Matrix()
                    if ((orientation == 6)) {
                        m.setRotate((90.0f))
                    } else if (orientation == 8) {
                        m.setRotate(270.0f)
                    } else if (orientation == 3) {
                        m.setRotate(180f)
                    } else {
                        m.postRotate((90.0f))
                    }
                    scaledBitmap = if (b != null) {
                        val width = b.width
                        val height = b.height
                        Bitmap.createBitmap(b, 0, 0, width, height, m, true)
                    } else {
                        null
                    }
                } catch (exception: OutOfMemoryError) {
                    scaledBitmap = null
                }
            } else {
                scaledBitmap  = try {
                    Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
                } catch (exception: OutOfMemoryError) {
                    null
                }

            }

            val ratioX      = actualWidth / options.outWidth.toFloat()
            val ratioY      = actualHeight / options.outHeight.toFloat()
            val middleX     = actualWidth / 2.0f
            val middleY     = actualHeight / 2.0f

            val scaleMatrix = Matrix()
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

            if (orientation > 1) if ((orientation == 6)) {
                scaleMatrix.setRotate((90.0f))
            } else if (orientation == 8) {
                scaleMatrix.setRotate(270.0f)
            } else if (orientation == 3) {
                scaleMatrix.setRotate(180f)
            } else {
                scaleMatrix.postRotate((90.0f))
            }

            if (orientation > 1 && b != null) {
                scaleMatrix.postScale(
                    b.width.toFloat(),
                    b.height.toFloat()
                )
            }

            val canvas = scaledBitmap?.let { Canvas(it) }
            val paint  = Paint()

            // For gallery images, and for any image without rotation, the region of the decode
            // that lies within the target size is copied pixel for pixel onto the result bitmap,
            // which starts transparent.
            if (gal || orientation <= 1) {
                try {
                    val rect = if (scaledBitmap != null) {
                        scaledBitmap?.width?.let {
                            scaledBitmap?.height?.let { it1 ->
                                Rect(
                                    0, 0,
                                    it, it1
                                )
                            }
                        }
                    } else {
                        null
                    }
                    paint.isAntiAlias = true
                    if (canvas != null) {
                        canvas.drawARGB(0, 0, 0, 0)
                    }
                    if (rect != null) {
                        if (canvas != null) {
                            canvas.drawRect(rect,paint)
                        }
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                        if (b != null) {
                            if (canvas != null) {
                                canvas.drawBitmap(b, rect, rect, paint)
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }

            // JPEG round trip at quality 80, so the returned bitmap is the decoded output of that
            // compression. If scaledBitmap is null the output is empty and decodeStream returns
            // null.
            try {
                val out = ByteArrayOutputStream()
                scaledBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, out)
                scaledBitmap = BitmapFactory.decodeStream(ByteArrayInputStream(out.toByteArray()))
            }catch (e : FileNotFoundException){}

            scaledBitmap
        }catch (exception : Exception){
            return null
        }

    }

    /**
     * Picks a whole-number sample step. It starts from the smaller of the rounded height and width
     * ratios, then raises the step one at a time until the sampled pixel count is at most twice
     * the requested area. It returns 1 when the image is already within the request.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height         = options.outHeight
        val width          = options.outWidth
        var inSampleSize   = 1
        var referenceValue : Float

        try {
            if (height > reqHeight || width > reqWidth) {
                inSampleSize = Math.round(height.toFloat() / reqHeight.toFloat())
                val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())
                if (widthRatio < inSampleSize) {
                    inSampleSize = widthRatio
                }
            }
            val totalPixels = (width * height).toFloat()
            referenceValue = (reqWidth * reqHeight * 2).toFloat()
            val totalReqPixelsCap = referenceValue

            // For 3000 x 4000 against 612 x 816, the start is 5. Then 12,000,000 / 25 = 480,000,
            // which is not above 998,784, so the loop never runs.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++
            }
        }catch (exception : Exception){

        }
        return inSampleSize
    }

    // Handles the attached bill images: choosing the image path, clearing and
    // refreshing the image slots, closing a bill, and returning to the fuel log list.
    fun getPathToImage(uri: Uri?): String {
        // Returns an empty string when a query yields no cursor or any step throws, for example
        // when a cursor has no rows.
        var path = ""
        var cursor: Cursor? = null
        try {
            val managedCursor = ContentResolverCompat.query(this.contentResolver,
                    uri,
                    null,
                    null,
                    null,
                    null,
                    null)

            managedCursor.moveToFirst()

            val filename = managedCursor.getString(0)
            val fileExtension = filename.substring(filename.lastIndexOf(".") + 1)
            cursor = this.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    null)
            if (cursor == null) return ""
            cursor.moveToFirst()
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
            cursor?.close()
        } catch (e: Exception) { }

        return path
    }

    fun deleteAllFolderContents()
    {
        // Reads the shared ImagInfo._dir, which getPhotoFromCamera pointed at the capture folder,
        // so the call from the camera handler empties that folder.
        val imageFileFolder = ImagInfo._dir

        if (imageFileFolder != null && imageFileFolder.isDirectory) {
            val listFiles = imageFileFolder.list()
            for (i in listFiles.indices) {
                // Deletes each entry in ImagInfo._dir. A null or non-directory folder is
                // skipped without error.
                File(ImagInfo._dir, listFiles[i]).delete()

                val file = File(listFiles[i])
                MediaScannerConnection.scanFile(this, arrayOf(file.toString()), arrayOf(file.name), null)
            }
        }
    }

    // Clears the given bill slot and moves the remaining bill images forward.
    fun setDefaultImageResource(billImage: ImageView)
    {
        try
        {
            // The given slot first gets the grey add icon; the branches below then shift later
            // bills forward. With three bills, clearing the first moves bills two and three into
            // slots one and two, nulls conv_bm2 and leaves slot three empty but visible. With two
            // bills, slot three is hidden with GONE.
            billImage.setBackgroundResource(R.drawable.circle_shadow_dark)
            billImage.setImageResource(R.drawable.ic_add_grey)

            // The close-icon visibility, not the bitmap field, decides whether a later slot holds
            // a bill to move.
            if (billImage == img_bill)
            {

                if (img_bill_close1.visibility == View.VISIBLE)
                {
                    val newBm = if(conv_bm1!=null ) Bitmap.createScaledBitmap(conv_bm1!!, img_bill1.width, img_bill1.height, true) else null

                    rounded_bm = if(newBm!=null) getRoundedRectBitmap(newBm, 100) else null
                    img_bill.setImageBitmap(rounded_bm)
                    img_bill.setBackgroundResource(R.drawable.circle_shadow_dark)
                    conv_bm = conv_bm1
                    img_bill_close.visibility = View.VISIBLE

                    img_bill1.setBackgroundResource(R.drawable.circle_shadow_dark)
                    img_bill1.setImageResource(R.drawable.ic_add_grey)
                    img_bill_close1.visibility = View.INVISIBLE

                    conv_bm1 = null

                    if (img_bill_close2.visibility == View.VISIBLE) {

                        val newBm1 = if(conv_bm2!=null ) Bitmap.createScaledBitmap(conv_bm2!!, img_bill1.width, img_bill1.height, true) else null

                        rounded_bm = if(newBm1!=null) getRoundedRectBitmap(newBm1, 100) else null
                        img_bill1.setImageBitmap(rounded_bm)
                        img_bill1.setBackgroundResource(R.drawable.circle_shadow_dark)
                        conv_bm1 = conv_bm2
                        img_bill_close1.visibility = View.VISIBLE

                        img_bill2.setBackgroundResource(R.drawable.circle_shadow_dark)
                        img_bill2.setImageResource(R.drawable.ic_add_grey)
                        img_bill_close2.visibility = View.INVISIBLE

                        conv_bm2 = null

                        img_bill2.visibility = View.VISIBLE
                    } else {
                        if (img_bill2.visibility == View.VISIBLE)
                            img_bill2.visibility = View.GONE
                    }

                } else {

                    // Only one bill was held: the first slot is emptied, and the second slot,
                    // revealed earlier for the next photo, is hidden again.
                    img_bill.setBackgroundResource(R.drawable.circle_shadow_dark)
                    img_bill.setImageResource(R.drawable.ic_add_grey)
                    img_bill_close.visibility = View.INVISIBLE
                    conv_bm = null
                    img_bill1.visibility = View.INVISIBLE
                }

                if (img_bill_close2.visibility == View.VISIBLE)
                {

                    val newBm1 = if(conv_bm2!=null ) Bitmap.createScaledBitmap(conv_bm2!!, img_bill1.width, img_bill1.height, true) else null

                    rounded_bm = if(newBm1!=null) getRoundedRectBitmap(newBm1, 100) else null
                    img_bill1.setImageBitmap(rounded_bm)
                    img_bill1.setBackgroundResource(R.drawable.circle_shadow_dark)
                    conv_bm1 = conv_bm2
                    img_bill_close1.visibility = View.VISIBLE

                    img_bill2.setBackgroundResource(R.drawable.circle_shadow_dark)
                    img_bill2.setImageResource(R.drawable.ic_add_grey)
                    img_bill_close2.visibility = View.INVISIBLE
                    img_bill2.visibility = View.INVISIBLE

                    conv_bm2 = null
                }
            }

            // Clearing the middle slot moves the third bill into it. With no third bill, the
            // middle slot is emptied and the third is hidden.
            if (billImage == img_bill1)
            {
                if (img_bill_close2.visibility == View.VISIBLE)
                {
                    val newBm1 = if(conv_bm2!=null ) Bitmap.createScaledBitmap(conv_bm2!!, img_bill1.width, img_bill1.height, true) else null

                    rounded_bm = if(newBm1!=null) getRoundedRectBitmap(newBm1, 100) else null
                    img_bill1.setImageBitmap(rounded_bm)
                    img_bill1.setBackgroundResource(R.drawable.circle_shadow_dark)

                    conv_bm1 = conv_bm2
                    img_bill_close1.visibility = View.VISIBLE

                    img_bill2.setBackgroundResource(R.drawable.circle_shadow_dark)
                    img_bill2.setImageResource(R.drawable.ic_add_grey)
                    img_bill_close2.visibility = View.INVISIBLE

                    conv_bm2 = null

                } else {
                    img_bill_close1.visibility = View.INVISIBLE
                    img_bill2.visibility = View.INVISIBLE

                    conv_bm2 = null
                    conv_bm1 = null
                }
            }

            // The last slot has nothing behind it to shift, so it is only marked empty.
            if (billImage == img_bill2)
            {
                img_bill_close2.visibility = View.INVISIBLE
                conv_bm2 = null
            }

            // Every slot left without a picture gets the add-icon padding back, whatever path led
            // here.
            if (img_bill_close.visibility == View.INVISIBLE)
                img_bill.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)

            if (img_bill_close1.visibility == View.INVISIBLE)
                img_bill1.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)

            if (img_bill_close2.visibility == View.INVISIBLE)
                img_bill2.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)
        } catch (e: Exception)
        {
        }
    }

    /**
     * Hides the gallery overlay; the slots and their bitmaps are untouched.
     */
    fun fabClose_Click()
    {
        frame_bill.visibility = View.INVISIBLE
    }

    /**
     * Maps the tapped close icon to its slot and clears that slot. The submit label then switches
     * to the save-changes text.
     */
    fun imgBillClose_Click(view: View)
    {
        try
        {
            val image = view as ImageView

            if (image.id == img_bill_close.id)
                setDefaultImageResource(img_bill)

            if (image.id == img_bill_close1.id)
                setDefaultImageResource(img_bill1)

            if (image.id == img_bill_close2.id)
                setDefaultImageResource(img_bill2)

            btnSubmit.text = resources.getString(R.string.save_changes)
        } catch (e: Exception)
        {
        }
    }

    /**
     * After the default handling, the list screen is started, so back leads to FuelLogList instead
     * of the previous screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        intent = Intent(this@FuelLogAdd, FuelLogList::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    // Routes to the next screen based on the network state, the saved user
    // info and the saved language.
    fun startScreens() {
        // Used when no session token exists. A stored user goes to Launcher at once; otherwise the
        // login screen opens after a one-second delay on the handler, which onDestroy clears.
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                this.finish()
                startActivity(intent)
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            } else {
                val sharedPreferencesLogIn =
                    getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                val langPref = getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                val lang = langPref.getString("lang", "")
                SharedUtilityFunctions.lang = lang
                SharedUtilityFunctions.langCountryCode = langPref.getString("countrycode", "GB")
                val name = sharedPreferencesLogIn.getString(
                    "userinfo", ""
                )
                val orgCode = sharedPreferencesLogIn.getString(
                    "accorg", ""
                )
                if (name.isNullOrEmpty()) {
                    // With no saved language, the device language is kept when it is ar, fr, es or
                    // zh; otherwise en is stored.
                    if (lang.isNullOrEmpty()) {
                        val editorLang = langPref.edit()
                        val lang1 = Locale.getDefault().language
                        if (lang1 == "ar" || lang1 == "fr" || lang1 == "es" || lang1 == "zh") {
                            editorLang.putString("lang", lang1)
                            editorLang.apply()
                            editorLang.commit()
                            SharedUtilityFunctions.lang = lang1
                        } else {
                            editorLang.putString("lang", "en")
                            editorLang.apply()
                            editorLang.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }

                    // The delayed start runs on the main looper, so it may start an activity and
                    // finish this one.
                    handler.postDelayed(Runnable {
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        this.finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }, 1000)
                } else {
                    // userinfo holds two parts separated by ~. Exactly two parts go to Launcher as
                    // EXTRA_USER_NAME and EXTRA_PASSWORD; anything else clears the stored value
                    // and sends the user to login.
                    val userInfoParts = name.split("~").toTypedArray()
                    if (userInfoParts.size == 2) {
                        intent = Intent(this, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", userInfoParts[0])
                        intent.putExtra("EXTRA_PASSWORD", userInfoParts[1])
                        intent.putExtra("EXTRA_ORG_CODE", orgCode)
                        this.finish()
                        startActivity(intent)
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    } else {
                        val editor: SharedPreferences.Editor = sharedPreferencesLogIn.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        this.finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
        // A showing dialog is dismissed before the window goes away, which avoids the
        // leaked-window error; the isInitialized check avoids touching a lateinit dialog that was
        // never created.
        if (::dialog.isInitialized) dialog.dismiss()
    }
}
