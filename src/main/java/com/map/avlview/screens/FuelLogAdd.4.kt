package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions.Companion.MONTHS
import com.map.avlview.data.SharedUtilityFunctions.Companion.dateDispalyFomat
import com.map.avlview.data.SharedUtilityFunctions.Companion.dateFomat_Slash
import com.map.avlview.data.SharedUtilityFunctions.Companion.gCurrentVehicle
import com.map.avlview.data.SharedUtilityFunctions.Companion.numFormat
import com.map.avlview.data.SharedUtilityFunctions.Companion.timeDispalyFomat
import com.map.avlview.model.FuelEntry
import com.map.avlview.utils.GeneralUtil.Factory_2
import java.util.Calendar
import java.util.Date

class FuelLogAdd : AppCompatActivity(), TimePickerDialog.OnTimeSetListener,
    DatePickerDialog.OnDateSetListener {

    private var _odo: String? = null
    private var rflDatetime: Long? = null

    // Handler declaration

    private val handler: Handler = Handler(Looper.getMainLooper())


    lateinit var edtLiter: EditText
    lateinit var edtOdometer: EditText
    lateinit var edtOdometerDate: EditText
    lateinit var edtOdometerTime: EditText
    lateinit var edtamount: EditText
    lateinit var edtPrice_liter: EditText
    lateinit var dialog: AlertDialog
    lateinit var img_bill_close: ImageView
    lateinit var img_bill_close1: ImageView
    lateinit var img_bill_close2: ImageView

    lateinit var ll_odometer: LinearLayout
    lateinit var switch1: Switch
    private var conv_bm: Bitmap? = null
    private var conv_bm1: Bitmap? = null
    private var conv_bm2: Bitmap? = null
    /**
     * Starts as the current moment, so a submit with no date picked uses today.
     */
    private var selectedDate: Date = Date()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {

                R.id.menu_delete -> {
                    val msg = resources.getString(R.string.lang_delete_confirmmsg)
                    val yesBtn = resources.getString(R.string.lang_text_yes)
                    val noBtn = resources.getString(R.string.lang_text_no)
                    val title = resources.getString(R.string.lang_Delete)
                    buildAlertDialogDelete(title, msg, yesBtn, noBtn)
                    // Returning true consumes the delete item; any other item falls through to
                    // super.
                    return true
                }
            }
        } catch (ex: Exception) {

        }
        return super.onOptionsItemSelected(item)
    }

    fun edtOdometer_FocusChange() {
        try {
            if (edtOdometer.isFocused) {
                // The blue underline marks the odometer row while its field has focus.
                ll_odometer.setBackgroundResource(R.drawable.border_bottom_blue)
            } else {
                ll_odometer.setBackgroundResource(R.drawable.border_bottom_edttxt)
            }
        } catch (ex: Exception) {

        }
    }

    fun btnSubmit_Click() {
        try {
            if (!Factory_2.isNetworkAvailable(this)) {
                // Offline, this screen is finished and replaced by NoInternetPage. The transition
                // is overridden after startActivity so it applies to that switch.
                this.intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(this.intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                // The date sent is always taken from selectedDate, never from the date field's
                // text.
                val refuelDate = dateFomat_Slash.format(selectedDate)
                val refuelTime = edtOdometerTime.text.toString().uppercase()
                val full = if (switch1.isChecked) "Y" else "N"

                // Checks run in the order amount, price per litre, litres, odometer, and only the
                // first failure is shown. The zero test is an exact text match, so "0.0" or "00"
                // passes; the odometer may be zero.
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
                    showProgress(msg)
                    val _fuelObj = FuelEntry()
                    // With no current vehicle, the safe call gives null, and toString turns it
                    // into the text "null".
                    _fuelObj.plateCode = gCurrentVehicle?.vehicleID.toString()
                    _fuelObj.displayrefuelDate = refuelDate
                    _fuelObj.displayrefuelTime = refuelTime
                    _fuelObj.refuelTime = rflDatetime
                    _fuelObj.reset = "N"
                    // A decimal comma is turned into a dot before parsing, so "12,5" is read as
                    // 12.5.
                    _fuelObj.odometer =
                        numFormat.parse(edtOdometer.text.toString().replace(",", ".")).toDouble()
                    _fuelObj.fuelinLitre =
                        numFormat.parse(edtLiter.text.toString().replace(",", ".")).toDouble()
                    _fuelObj.amount =
                        numFormat.parse(edtamount.text.toString().replace(",", ".")).toDouble()
                    _fuelObj.fuelCostPerLitre =
                        numFormat.parse(edtPrice_liter.text.toString().replace(",", ".")).toDouble()
                    _fuelObj.full = full
                    _fuelObj.serviceTypeCategoryCode = "FUEL"
                    // A bill slot is sent as Base64 only while its close icon is visible and a
                    // bitmap is held; otherwise the slot carries "NA".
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
                    viewModel.updateFuelEntry(_fuelObj)
                    dismissProgress()
                }
            }
        } catch (ex: java.lang.Exception) {

        }
    }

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
            // The dialog cannot be dismissed without a choice: yes updates the odometer, and no
            // reloads the fuel log list.
            alert.setCancelable(false)
            alert.show()
            return true
        } catch (ex: Exception) {

        }
        // Returns true whether or not the dialog could be shown.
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
                // Unlike btnSubmit_Click, the odometer text is sent as typed, with no comma-to-dot
                // change and no check for blank input.
                _odo = edtOdometer.text.toString()
                viewModelVehicleService.updateOdometer(_odo!!)
                dismissProgress()
            }
        } catch (ex: Exception) {

        }
    }

    fun showProgress(msg: String) {
        dialog = Factory_2.setProgressDialog(this, msg)
        dialog.show()
    }

    private fun dismissProgress() {
        // The dismiss runs one second after this call returns, on the main thread, and closes
        // whatever dialog is held at that moment, so the progress dialog stays up at least that
        // long.
        handler.postDelayed({
            dialog.dismiss()
        }, 1000)
    }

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

    override fun onDateSet(p0: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        try {
            // DatePicker months are zero-based (0 to 11), which matches the MONTHS index; this
            // text is then replaced by the formatted date below.
            edtOdometerDate.setText(MONTHS[month] + dayOfMonth.toString() + "," + year.toString())
            val cal = Calendar.getInstance()
            // Only the date fields are set; the time of day stays from getInstance.
            cal.set(year, month, dayOfMonth)
            val dateFomat2 = dateDispalyFomat.format(cal.time)
            // The format-then-parse round trip keeps only the fields dateDispalyFomat prints, so a
            // pattern without time drops the carried-over time of day.
            selectedDate = dateDispalyFomat.parse(dateFomat2)

            edtOdometerDate.setText(dateFomat2)
        } catch (ex: Exception) {

        }
    }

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

    override fun onTimeSet(p0: TimePicker?, hour: Int, min: Int) {
        try {
            // Only the hour and minute are set, on today's date, and only the formatted time is
            // kept, so that date never reaches the entry.
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, min)
            val timeFormat = timeDispalyFomat.format(cal.time)
            // Uppercased so the AM/PM marker matches the uppercase text that btnSubmit_Click
            // sends.
            edtOdometerTime.setText(timeFormat.uppercase())
        } catch (ex: Exception) {

        }
    }

}
