/*
 * Cancels the dialog it is attached to, for any button pressed.
 */
package com.map.avlview.screens

import android.content.DialogInterface

object CancelUpdateOdoClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
