package com.map.avlview.screens

import android.content.DialogInterface

// Negative button of the delete confirmation dialog: just closes it.
internal object ServiceReminderAddDeleteCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Unlike dismiss(), cancel() also runs any cancel listener set on the dialog.
        dialog.cancel()
    }
}
