/*
 * Key listener for a chain of EditText fields: when delete is pressed down on an empty field other
 * than txtotp0, it clears the previous field, moves focus back to it and consumes the event.
 */
package com.map.avlview.screens

import android.view.KeyEvent
import android.view.View
import android.widget.EditText

import com.map.avlview.R

class GenericKeyEvent(private val currentView: EditText, private val previousView: EditText?) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // A non-empty field falls through to false, so the normal deletion happens
                    // inside it first.
                    if (currentView.id != R.id.txtotp0 && currentView.text.isNullOrEmpty()) {
                        //If current is empty then previous EditText's number will also be deleted
                        previousView?.setText(null)
                        previousView?.requestFocus()
                        return true
                    }
                }
            }
        }
        // Other keys, key-up events and null events all return false and get default handling.
        return false
    }

}
