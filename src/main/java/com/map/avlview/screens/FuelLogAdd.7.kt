package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

// Handlers of the FuelLogAdd activity that tidy the price-per-liter field as it changes,
// and that work out the missing value among liters, price and amount when the amount
// field loses focus.
@Suppress("DEPRECATION")
class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener 
{
    // region UI variables
    lateinit var edtLiter: EditText
    lateinit var edtPrice_liter: EditText
    lateinit var edtamount: EditText
    // endregion UI variables

    // region UI functions
    fun edtPrice_liter_TextChanged()
    {
        try
        {

            // An empty field is skipped, so the last-character checks below always have a
            // character to read.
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
                    // Returns after trimming so the remaining checks run on the next change rather
                    // than on the shortened text.
                    if (edtPrice_liter.getText().subSequence(edtPrice_liter.getText().length - 1, edtPrice_liter.getText().length).toString() == ".") {
                        edtPrice_liter.setText(edtPrice_liter.getText().removeRange(edtPrice_liter.getText().length - 1, edtPrice_liter.getText().length))
                        edtPrice_liter.setSelection(edtPrice_liter.getText().length)
                        return
                    }
                }
                // A lone separator becomes a leading zero plus separator, e.g. "," turns into "0,"
                // so that it can be parsed.
                if (edtPrice_liter.getText().toString().equals(decSep.toString()))
                {
                    edtPrice_liter.setText ("0" + edtPrice_liter.getText().toString());
                    edtPrice_liter.setSelection(edtPrice_liter.getText().length);
                }
                var format = NumberFormat.getInstance(Locale.getDefault())
                // Text the default-locale format cannot parse throws here; the catch below
                // swallows it and the field is left as typed.
                val enteredAmount = BigDecimal(format.parse(edtPrice_liter.getText().toString()).toString())
                val userAmount = BigDecimal.valueOf(999999999)
                val comparableAmount = enteredAmount.compareTo(userAmount)
                // Keep the value below the limit and at most two decimals by dropping the last typed character
                if (comparableAmount > 0) {
                        if (!prsd.contains(decSep)) {
                            var curText = prsd.removeRange(prsd.length - 1, prsd.length).toString()
                            edtPrice_liter.setText(curText)
                            edtPrice_liter.setSelection(edtPrice_liter.getText().length)
                        } else {
                            val arrPrice = edtPrice_liter.getText().split(decSep)
                            if (arrPrice[1].length > 2) {
                                var curText = prsd.removeRange(prsd.length - 1, prsd.length).toString()
                                edtPrice_liter.setText(curText)
                                edtPrice_liter.setSelection(edtPrice_liter.getText().length)
                            }
                    }
                } else {
                    // Within the limit, a third decimal digit is dropped, e.g. "1.234" becomes
                    // "1.23".
                    if (prsd.contains(decSep)) {
                        val arrAmount = edtPrice_liter.getText().split(decSep)
                        if (arrAmount[1].length > 2) {
                            var curText = prsd.removeRange(prsd.length - 1, prsd.length).toString()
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
            // Runs only once the amount field has lost focus.
            if (!edtamount.isFocused ()) {
                 var txtamount:Double
                if (edtamount.getText().trim().length == 0) {
                    txtamount = 0.0
                } else {
                    // Commas become dots so either separator parses, e.g. "12,5" gives 12.5; text
                    // that still fails to parse throws and nothing is calculated.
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

                // At least two of the three values must be non-zero before anything is derived.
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
                // When all three are filled, liters are recalculated from amount and price,
                // replacing the entered liters.
                if (txtamount > 0 && txtliter > 0 && txtousprice_liter > 0) {
                    // Rounds to two decimals, e.g. 100 / 3 = 33.333…, times 100 rounds to 3333,
                    // giving 33.33.
                    newliter = Math.round(txtamount / txtousprice_liter * 100) / 100.0
                    // Liters are capped at 999.99, and the user is shown an alert when the derived
                    // value is higher.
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
                    // The amount is price times liters, e.g. 1.5 * 20 = 30.0.
                    newliter = Math.round(txtousprice_liter * txtliter * 100) / 100.0
                    edtamount.setText(newliter.toString());
                }
                else if(txtousprice_liter == 0.0)
                {
                    // The price per liter is amount divided by liters, e.g. 30 / 20 = 1.5.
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
}
