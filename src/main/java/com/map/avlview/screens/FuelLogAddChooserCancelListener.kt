/*
 * Dialog button handler that cancels its dialog, ignoring which button was pressed.
 */
package com.map.avlview.screens

import android.content.DialogInterface

internal object FuelLogAddChooserCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { dialog.cancel() }
}
