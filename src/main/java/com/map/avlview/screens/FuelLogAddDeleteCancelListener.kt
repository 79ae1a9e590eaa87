/*
 * Shared dialog click handler: any button press cancels the dialog, whatever its index.
 */
package com.map.avlview.screens

import android.content.DialogInterface

internal object FuelLogAddDeleteCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { dialog.cancel() }
}
