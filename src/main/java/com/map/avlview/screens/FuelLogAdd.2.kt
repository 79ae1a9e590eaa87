package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import java.sql.Time

/**
 * Screen for adding a fuel log entry. It implements the date and time set listeners so the pickers
 * can report the chosen values back to this activity.
 */
class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {
    val CHOOSE_GALLERY: Int = 0
    val CAMERA_CAPTURE: Int = 0
    private var toolbar_title: TextView? = null
    lateinit var toolbar_subtitle: TextView
    lateinit var switch1: Switch
    lateinit var btnSubmit: Button
    lateinit var layoutNote: LinearLayout
    lateinit var layoutOdo: LinearLayout
    lateinit var ll_odometer: LinearLayout
    lateinit var txtamount: TextInputLayout
    lateinit var txtPrice_liter: TextInputLayout
    lateinit var txtLiter: TextInputLayout
    lateinit var txtOdometer: TextInputLayout
    lateinit var edtOdometerDate: EditText
    lateinit var edtOdometerTime: EditText
    lateinit var edtamount: EditText
    lateinit var edtPrice_liter: EditText
    lateinit var edtLiter: EditText
    lateinit var edtOdometer: EditText
    lateinit var frame: FrameLayout
    lateinit var frame1: FrameLayout
    lateinit var frame2: FrameLayout
    lateinit var img_bill: ImageView
    lateinit var img_bill_close: ImageView
    lateinit var img_bill1: ImageView
    lateinit var img_bill_close1: ImageView
    lateinit var img_bill2: ImageView
    lateinit var img_bill_close2: ImageView
    lateinit var frame_bill: FrameLayout
    lateinit var viewPager: ViewPager
    lateinit var fabClose: FloatingActionButton
    var conv_bm1: Bitmap? = null
    var conv_bm2: Bitmap? = null
    var _odo: String = ""
    var billpath: String? = null
    var conv_bm: Bitmap? = null
    var rounded_bm: Bitmap? = null
    var billpath1: String? = null
    var billpath2: String? = null
    val PermissionSet = listOf<String>()
    lateinit var txtOdometerDate: TextInputLayout
    lateinit var txtOdometerTime: TextInputLayout
    var selectedTime: Time? = null
    var allPermissionsGranted = false
    var saveimg: ImageView? = null
    var dpAsPixels: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this@FuelLogAdd)
            setContentView(R.layout.activity_fuel_log_add)
            // This assigns every lateinit view, so it must run before any step that reads them.
            // Reading a lateinit property before it is set throws
            // UninitializedPropertyAccessException.
            initControls()

            // An empty pvtToken skips observing and loading values and goes to startScreens
            // instead.
            if (SharedUtilityFunctions.pvtToken != "") {

                initObserve()

                initValues()

            } else {
                startScreens()
            }


        } catch (e: Exception) {
        }


    }

    /**
     * Binds the toolbar, input fields and bill image slots, then wires their listeners.
     */
    fun initControls() {
        try {
            val toolbar = findViewById<View>(R.id.toolbarFuelLogAdd) as Toolbar
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            val actionBar: ActionBar? = this@FuelLogAdd.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false)
            }
            // From here on, the toolbar acts as this activity's action bar.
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
            // With autoRefresh set to true, the tabs are rebuilt whenever the pager's adapter or
            // its data changes.
            dotsLayout.setupWithViewPager(viewPager, true)

            // This throws if a TextInputLayout has no child EditText. The catch then stops all
            // binding and listener wiring after that point.
            edtamount = txtamount.editText!!
            edtPrice_liter = txtPrice_liter.editText!!
            edtLiter = txtLiter.editText!!
            edtOdometer = txtOdometer.editText!!
            edtOdometerDate = txtOdometerDate.editText!!
            edtOdometerTime = txtOdometerTime.editText!!
            // AppCompat's setSupportActionBar installs its own navigation listener, so this is set
            // afterwards to replace it.
            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }
            // hasFocus is ignored, so the handler runs both when the field gains focus and when it
            // loses it.
            edtOdometer.setOnFocusChangeListener({ view, hasFocus -> edtOdometer_FocusChange() })
            btnSubmit.setOnClickListener({ view -> btnSubmit_Click() })
            edtOdometerDate.setOnClickListener({ view -> btnSelectDate_Click() })
            edtOdometerTime.setOnClickListener({ view -> btnSelectTime_Click() })
            edtOdometer.setOnClickListener({ view -> edtOdometer_TextChanged() })
            edtLiter.setOnClickListener({ view -> edtLiter_TextChanged() })
            edtamount.setOnClickListener({ view -> edtamount_TextChanged() })
            edtPrice_liter.setOnClickListener({ view -> edtPrice_liter_TextChanged() })
            edtamount.setOnFocusChangeListener({ view, hasFocus -> edtamount_FocusChange() })
            edtLiter.setOnFocusChangeListener({ view, hasFocus -> edtLiter_FocusChange() })
            edtPrice_liter.setOnFocusChangeListener({ view, hasFocus -> edtPrice_liter_FocusChange() })
            layoutNote.setOnClickListener({ view -> layoutNote_Click() })
            // The three bill slots share one handler, which gets the clicked ImageView so it can
            // tell the slots apart.
            img_bill.setOnClickListener({ view -> imgbill_Click(img_bill) })
            img_bill1.setOnClickListener({ view -> imgbill_Click(img_bill1) })
            img_bill2.setOnClickListener({ view -> imgbill_Click(img_bill2) })
            fabClose.setOnClickListener({ view -> fabClose_Click() })
            // The close icons also share one handler, which gets the tapped close view to identify
            // its slot.
            img_bill_close.setOnClickListener({ view -> imgBillClose_Click(img_bill_close) })
            img_bill_close1.setOnClickListener({ view -> imgBillClose_Click(img_bill_close1) })
            img_bill_close2.setOnClickListener({ view -> imgBillClose_Click(img_bill_close2) })


        } catch (ex: Exception) {

        }

    }

}
