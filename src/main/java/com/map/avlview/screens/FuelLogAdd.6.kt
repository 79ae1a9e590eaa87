package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.data.SharedUtilityFunctions
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

// Text-change handlers for the litre and amount fields, which trim or fix the decimal input as the user types.
class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {
    lateinit var edtLiter: EditText
    lateinit var edtamount: EditText

    fun edtLiter_TextChanged() {
        try {
            // The empty check also keeps the last-character lookups below from using index -1.
            if (edtLiter.text.toString() != "") {
                var innerValue = edtLiter.text.toString()
                val decimalSeperatorSymbol =
                    SharedUtilityFunctions.getDecimalSeperatorSymbol(this)
                // Drop a trailing separator that does not match the configured one
                if (decimalSeperatorSymbol == '.') {
                    // A trailing separator of the wrong kind is removed and the handler stops
                    // there, so no parsing or limits run on that input.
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
                // A lone separator becomes "0" plus the separator, so "," turns into "0,", which
                // the parser can read.
                if (edtLiter.text.toString() == decimalSeperatorSymbol.toString()) {
                    edtLiter.setText(
                        "0" + edtLiter.text.toString()
                    )
                    edtLiter.setSelection(edtLiter.text.length)
                }
                // Parsing uses the device locale, not the configured separator, so the two can
                // disagree. A parse failure falls into the empty catch and leaves the text as
                // typed.
                val f = NumberFormat.getInstance(Locale.getDefault())
                val bigDecimal =
                    BigDecimal(f.parse(edtLiter.text.toString()).toString())
                // Keep the value within range and at most two decimal places
                if (bigDecimal.compareTo(BigDecimal.valueOf(99999)) > 0) {
                    if (innerValue.contains(decimalSeperatorSymbol)) {
                        // data[1] holds the digits after the first separator. "12.345" gives
                        // "345", which is too long, so the text becomes "12.34". Only one
                        // character is removed per call.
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
                    // Within range, only the decimal places are limited.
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
     * This is the same flow as edtLiter_TextChanged, but with a limit of 999999999 and the
     * selection moved after the text is replaced.
     */
    fun edtamount_TextChanged() {
        try {
            // The empty check also keeps the last-character lookups below from using index -1.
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
                // A lone separator becomes "0" plus the separator, so the parser can read it.
                if (edtamount.text.toString() == decimalSeperatorSymbol.toString()) {
                    edtamount.setText(
                        "0" + edtamount.text.toString()
                    )
                    edtamount.setSelection(edtamount.text.length)
                }
                // Parsing uses the device locale, not the configured separator. A parse failure is
                // swallowed by the empty catch.
                val f = NumberFormat.getInstance(Locale.getDefault())
                val bigDecimal =
                    BigDecimal(f.parse(edtamount.text.toString()).toString())
                // Keep the value within range and at most two decimal places
                if (bigDecimal.compareTo(BigDecimal.valueOf(999999999)) > 0) {
                    if (innerValue.contains(decimalSeperatorSymbol)) {
                        // "5,678" gives data[1] = "678", so one trailing digit is removed, leaving
                        // "5,67".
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
}
