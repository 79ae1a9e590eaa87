package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions.Companion.dateDispalyFomat
import com.map.avlview.data.SharedUtilityFunctions.Companion.dateFomat_Slash
import com.map.avlview.data.SharedUtilityFunctions.Companion.gCurrency
import com.map.avlview.data.SharedUtilityFunctions.Companion.gCurrentVehicle
import com.map.avlview.data.SharedUtilityFunctions.Companion.gOdometer
import com.map.avlview.data.SharedUtilityFunctions.Companion.numFormat
import com.map.avlview.data.SharedUtilityFunctions.Companion.timeDispalyFomat
import com.map.avlview.utils.GeneralUtil
import java.util.Date
import java.util.Locale

class FuelLogAdd : AppCompatActivity(),
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {
    lateinit var edtamount: EditText
    lateinit var edtPrice_liter: EditText
    lateinit var edtLiter: EditText
    lateinit var edtOdometerDate: EditText
    lateinit var edtOdometerTime: EditText
    lateinit var edtOdometer: EditText
    lateinit var frame_bill: FrameLayout
    lateinit var img_bill: ImageView
    lateinit var img_bill1: ImageView
    lateinit var img_bill2: ImageView
    lateinit var img_bill_close: ImageView
    lateinit var img_bill_close1: ImageView
    lateinit var img_bill_close2: ImageView
    lateinit var txtamount: TextInputLayout
    lateinit var txtPrice_liter: TextInputLayout
    lateinit var switch1: Switch
    private var toolbar_title: TextView? = null
    lateinit var toolbar_subtitle: TextView
    private var selectedDate: Date = Date()
    private var refuel_id: String? = null
    private var rflDatetime:Long? = null
    var billpath: String? = null
    var billpath1: String? = null
    private val CVersion: Int = android.os.Build.VERSION.SDK_INT

    private var origin: String? = null
    var action:String? = null
    private var scale: Float = 0f
    private var dpAsPixels: Int=0


    fun initObserve() = with(getViewModel())
    {
        strFuelupdte.observe(this@FuelLogAdd, androidx.lifecycle.Observer { it ->
            if (it != null) {
                if (it == "S") {
                    // Both readings go through the same comma-to-dot replacement and parse, so
                    // they are compared as numbers rather than as text.
                    if ((numFormat.parse(edtOdometer.text.toString().replace(",", "."))).toDouble() != (numFormat.parse(gOdometer.toString().replace(",", "."))).toDouble()) {
                        // Only a new entry offers to update the vehicle odometer. An edit with a
                        // changed reading just reloads the list.
                        if (action == "add") {
                            buildAlertDialogUpdateOdo("${resources.getString(R.string.lang_FuelLog)}", "${resources.getString(R.string.lang_addfuel_odoreading1)}${gOdometer}${resources.getString(R.string.lang_adfuel_odoreading2)}", "${resources.getString(R.string.lang_text_yes)}", "${resources.getString(R.string.lang_text_no)}")
                        } else {
                            loadFuelLogList()
                        }
                    } else {
                        loadFuelLogList()
                    }

                } else {
                    // "S" is success and "E" shows the data error. Any other non-null value shows
                    // the generic failure message.
                    if (it == "E") {
                        GeneralUtil.ShowAlertDialogOnError(this@FuelLogAdd as Context, "${resources.getString(R.string.lang_FuelLog)}", "${resources.getString(R.string.lang_cm_dataerr)}", "${resources.getString(R.string.lang_ok)}")
                    } else {
                        GeneralUtil.ShowAlertDialogOnError(this@FuelLogAdd as Context, "${resources.getString(R.string.lang_FuelLog)}", "${resources.getString(R.string.lang_feedback_failed)}", "${resources.getString(R.string.lang_ok)}")
                    }


                }
            }
        })
        getViewModelVehicleService().strOdometer.observe(this@FuelLogAdd, androidx.lifecycle.Observer { it ->
            if (it != null) {
                if (it.trim() == "S") {
                    // gOdometer changes only when the odometer update reports "S", but the list is
                    // reloaded either way.
                    gOdometer = (numFormat.parse(get_odo().toString().replace(",", "."))).toDouble()
                }
                loadFuelLogList()
            }
        })

        this@FuelLogAdd.getViewModel().strFueldel.observe(this@FuelLogAdd, androidx.lifecycle.Observer { it ->
            if (it != null) {
                // Any value other than "E" counts as a successful delete.
                if (it != "E") {
                    loadFuelLogList()
                } else {
                    GeneralUtil.ShowAlertDialogOnError(this@FuelLogAdd as Context, "${resources.getString(R.string.lang_deletfuel)}", "${resources.getString(R.string.lang_deletefuel_error)}", "${resources.getString(R.string.lang_ok)}")
                }
            }
        })
        fuelEntry.observe(this@FuelLogAdd, androidx.lifecycle.Observer { entry ->
            if (entry != null) {
                entry.let {
                    // The PNG data-URI prefix is stripped so only the Base64 payload is decoded. A
                    // null path becomes empty, and its bitmap is then left as it was.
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
                // The progress indicator is dismissed only when an entry actually arrives.
                dismissProgress()
            }
        })
    }



    fun initValues() {
        // Any exception in this setup, such as a missing or non-numeric refuel timestamp, is
        // swallowed by the empty catch, and the remaining steps are skipped.
        try {
            txtamount.hint = "${resources.getString(R.string.lang_amount)} (${gCurrency})"
            txtPrice_liter.hint = "${resources.getString(R.string.lang_price_liter)} (${gCurrency})"
            edtOdometerDate.setText(dateDispalyFomat.format(selectedDate))
            edtOdometerTime.setText(timeDispalyFomat.format(selectedDate))
            edtOdometer.setText(gOdometer.toString())
            toolbar_title?.text = "${resources.getString(R.string.lang_AddRefuel)}"
            if (gCurrentVehicle != null) {
                toolbar_subtitle.text = gCurrentVehicle?.vehicleName
            }
            // On open, only the first bill slot shows, and all close buttons are hidden.
            frame_bill.visibility = View.INVISIBLE
            img_bill_close.visibility = View.INVISIBLE
            img_bill_close1.visibility = View.INVISIBLE
            img_bill_close2.visibility = View.INVISIBLE
            img_bill.visibility = View.VISIBLE
            img_bill1.visibility = View.INVISIBLE
            img_bill2.visibility = View.INVISIBLE
            scale = resources.displayMetrics.density
            // Converts 40 dp to pixels, rounding to the nearest pixel. For example, a density of
            // 1.5 gives 60.5, which becomes 60.
            dpAsPixels = (40 * scale + 0.5f).toInt()
            img_bill.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)
            img_bill1.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)
            img_bill2.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)

            val extras = intent.extras
            if (extras != null) {
                // The string template turns a missing extra into the text "null", not a null
                // value.
                origin = "${extras.get("EXTRA_ORIGIN")}"
                action = "${extras.get("EXTRA_ACTION")}"
            }

            // Add mode is the default when no action was passed, and it carries no refuel
            // timestamp.
            if (action.isNullOrEmpty()) {
                action = "add"
                rflDatetime = null
            } else {
                if (action == "edit") {
                    var sCurrentDate = ""
                    var loctime = ""
                    var isfullTank = ""
                    if (extras != null) {
                        edtamount.setText("${extras.get("EXTRA_AMOUNT")}")
                        edtPrice_liter.setText("${extras.get("EXTRA_PRICEPERLITER")}")
                        edtLiter.setText("${extras.get("EXTRA_LITERS")}")
                        edtOdometer.setText("${extras.get("EXTRA_ODO")}")
                        sCurrentDate = "${extras.get("EXTRA_DATE")}"
                        refuel_id = "${extras.get("EXTRA_REF_ID")}"
                        loctime = "${extras.get("EXTRA_TIME")}"
                        isfullTank = "${extras.get("EXTRA_FULL")}"
                        // toLong throws if the extra is absent or not numeric, which ends the
                        // setup early.
                        rflDatetime = "${extras.get("EXTRA_FLDATETIME")}".toLong()
                    }
                    val selectedDateX: Date
                    // Older platform versions get the date parts reordered before parsing
                    if ((sCurrentDate.isNotEmpty() && CVersion < 28)) {
                        val allDate = sCurrentDate.trim().split('/').toTypedArray()
                        // Keeps only the first four characters of the year part, dropping anything
                        // after it. For example, "2021 10:00" becomes "2021".
                        allDate[2] = allDate[2].substring(0, 4)
                        val SFixedDate = allDate[1] + "/" + allDate[0] + "47" + allDate[2]
                        selectedDateX =  dateFomat_Slash.parse(SFixedDate) as Date
                    } else {
                        selectedDateX =  dateFomat_Slash.parse(sCurrentDate) as Date
                    }
                    edtOdometerDate.setText(dateDispalyFomat.format(selectedDateX))
                    // The passed time is upper-cased using the default locale. For example, "10:30
                    // am" becomes "10:30 AM".
                    edtOdometerTime.setText("$loctime".uppercase(Locale.getDefault()))
                    if (isfullTank == "Y") {
                        switch1.isChecked = true
                    } else {
                        switch1.isChecked = false
                    }
                    // Bills are requested only in edit mode. They arrive through the fuelEntry
                    // observer.
                    getBills()
                }
            }
        } catch (e: Exception) { }
    }

    fun toolbar_NavigationClick() {
        intent = Intent(this as Context, FuelLogList::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Only edit mode gets the delete item, so action must already be set when the menu is
        // built.
        if (action == "edit") {
            menuInflater.inflate(R.menu.menu_delete, menu)
        }
        return true
    }


}
