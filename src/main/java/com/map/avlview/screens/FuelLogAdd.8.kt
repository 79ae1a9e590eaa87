package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.R
import com.map.avlview.utils.GeneralUtil

@Suppress("DEPRECATION", "unused", "REDUNDANT_CALL_OF_CONVERSION_METHOD")
class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {


    lateinit var dialog: AlertDialog

    lateinit var edtLiter: EditText
    lateinit var edtamount: EditText
    lateinit var edtPrice_liter: EditText


    // When the liters field loses focus, fill in whichever of amount, price per liter
    // or liters is missing from the other two, rounded to two decimals.
    fun edtLiter_FocusChange() {

        // Text that is not a number throws on parsing and ends in the empty catch, which leaves
        // every field exactly as typed.
        try {
            // This runs only once focus has left the field, so a value is never rewritten while it
            // is still being typed.
            if (false == edtLiter.isFocused) {


                var AmountOfGasoline: Double = 0.0
                // An empty or blank field counts as zero. A comma is read as the decimal
                // separator, so "1,60" parses as 1.60.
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

                // Deriving the third value needs the other two. When two or more are zero, no
                // field is written.
                if ((AmountOfGasoline == 0.0) && (ItemPrice == 0.0)) return
                if ((AmountOfGasoline == 0.0) && (nLiters == 0.0)) return
                if ((nLiters == 0.0) && (ItemPrice == 0.0)) return

                // When all three fields hold values, liters are recalculated from amount and price
                // per liter, so those two override a typed liter count. Example: amount 50.00 at
                // 1.60 per liter gives 31.25 liters.
                if (((AmountOfGasoline > 0.0) && (nLiters > 0.0)) && (ItemPrice > 0.0)) {
                    // This rounds to two decimals by scaling by 100, rounding to the nearest whole
                    // number (halves go up) and scaling back, so 31.254 becomes 31.25.
                    val costprice: Double =
                        Math.round(AmountOfGasoline / ItemPrice * 100) / 100.0
                    // Liters are capped at 999.99. A larger result shows a message and the field
                    // gets the cap instead of the computed value.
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

                    // Amount is price per liter times liters, for example 1.60 × 31.25 = 50.00.
                    val midprice: Double =
                        Math.round(ItemPrice * nLiters * 100) / 100.0
                    edtamount.setText(midprice.toString())

                } else if (ItemPrice == 0.0) {


                    // Price per liter is amount divided by liters, for example 50.00 / 31.25 =
                    // 1.60.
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

        try {
            // This checks the price per liter field's focus, but any recalculated or capped liter
            // value is still written to the liter field.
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
     * This shows the odometer update message in the same alert style used for the liter cap.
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
     * This asks for confirmation before deleting. The delete runs only from the positive button,
     * through acceptDelete_Click.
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
            // Back presses and taps outside cannot dismiss the dialog, so the user must pick one
            // of the two buttons.
            dialog1.setCancelable(false)
            dialog1.show()

        } catch (ex: java.lang.Exception) {
        }
        // This returns true as soon as the dialog is shown, before the user chooses, and also when
        // building the dialog throws.
        return true
    }




}
