/*
 * Text watcher that moves focus to the next view once the watched field holds exactly one
 * character; only views with ids txtotp0, txtotp1 and txtotp2 advance, so any other id is ignored.
 */
package com.map.avlview.screens

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.map.avlview.R

class GenericTextWatcher(private val currentView: View, private val nextView: View?) :
    TextWatcher {

    override fun afterTextChanged(editable: Editable) {
        val text = editable.toString()
        when (currentView.id) {
            // Typing "5" into an empty field gives length 1 and moves focus; pasting "56" gives
            // length 2 and focus stays.
            R.id.txtotp0 -> if (text.length == 1) {
                nextView?.requestFocus()
            }
            R.id.txtotp1 -> if (text.length == 1) {
                nextView?.requestFocus()
            }
            R.id.txtotp2 -> if (text.length == 1) {
                nextView?.requestFocus()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
