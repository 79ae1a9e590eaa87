package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.data.SharedUtilityFunctions
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import android.widget.EditText

class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {
    lateinit var edtOdometer: EditText

    // Drops a trailing separator of the wrong culture, prefixes a lone separator with "0",
    // caps the odometer value and allows at most one decimal place.
    fun edtOdometer_TextChanged() {
        // Any exception, such as a parse failure, is caught and ignored, so the text stays as
        // typed.
        try {
            // Empty text is skipped, so the last-character checks below always have a character to
            // read.
            if (edtOdometer!!.text.toString() != "") {
                // Snapshot taken before any "0" prefix. Each trim below rebuilds the text from it
                // by dropping its last character.
                val previousOdometer = edtOdometer!!.text.toString()
                val cultureSpecificSeparator: Char =
                    SharedUtilityFunctions.getDecimalSeperatorSymbol(this@FuelLogAdd)
                if (cultureSpecificSeparator == '.') {
                    if (edtOdometer!!.text.toString()
                            .substring(edtOdometer!!.text.length - 1, edtOdometer!!.text.length) == ","
                    ) {
                        edtOdometer!!.setText(
                            edtOdometer!!.text.removeRange(
                                edtOdometer!!.text.length - 1,
                                edtOdometer!!.text.length
                            )
                        )
                        edtOdometer!!.setSelection(edtOdometer!!.text.length)
                        // Stops here so no value checks run on text that ended in the other
                        // culture's separator.
                        return
                    }
                } else {
                    if (edtOdometer!!.text.toString()
                            .substring(edtOdometer!!.text.length - 1, edtOdometer!!.text.length) == "."
                    ) {
                        edtOdometer!!.setText(
                            edtOdometer!!.text.removeRange(
                                edtOdometer!!.text.length - 1,
                                edtOdometer!!.text.length
                            )
                        )
                        edtOdometer!!.setSelection(edtOdometer!!.text.length)
                        return
                    }
                }
                // A lone separator such as "," becomes "0,", giving the parser a leading digit.
                if (edtOdometer!!.text.toString() == cultureSpecificSeparator.toString()) {
                    edtOdometer!!.setText("0" + edtOdometer!!.text)
                    edtOdometer!!.setSelection(edtOdometer!!.text.length)
                }
                val nf = NumberFormat.getInstance(Locale.getDefault())
                // Parsed with the default locale, then turned into a BigDecimal through its string
                // form for the cap comparison.
                var valueEntered = BigDecimal(nf.parse(edtOdometer!!.text.toString()).toString())
                val valueAllowed = BigDecimal.valueOf(9999999)
                if (valueEntered > valueAllowed) {
                    // Above 9999999 with a separator, text is trimmed only when it has two or more
                    // decimals. Without a separator the last character is dropped, e.g. "12345678"
                    // becomes "1234567".
                    if (previousOdometer.contains(cultureSpecificSeparator)) {
                        val currentValue = edtOdometer!!.text.toString()
                            .split(cultureSpecificSeparator)
                        // The snapshot holds the separator, so index 1 is the fractional part. For
                        // example, "12,34" has "34", so the text goes back to "12,3".
                        if (currentValue[1].length > 1) {
                            edtOdometer!!.setText(
                                previousOdometer.removeRange(
                                    previousOdometer.length - 1,
                                    previousOdometer.length
                                ).toString()
                            )
                            edtOdometer!!.setSelection(edtOdometer!!.text.length)
                        }
                    } else {
                        edtOdometer!!.setText(
                            previousOdometer.removeRange(
                                previousOdometer.length - 1,
                                previousOdometer.length
                            ).toString()
                        )
                        edtOdometer!!.setSelection(edtOdometer!!.text.length)
                    }
                } else {
                    // Within the cap, only the one-decimal limit is enforced.
                    if (previousOdometer.contains(cultureSpecificSeparator)) {
                        val currentValue =
                            edtOdometer!!.text.split(cultureSpecificSeparator)
                        if (currentValue[1].length > 1) {
                            edtOdometer!!.setText(
                                previousOdometer.removeRange(
                                    previousOdometer.length - 1,
                                    previousOdometer.length
                                ).toString()
                            )
                            edtOdometer!!.setSelection(edtOdometer!!.text.length)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

}
