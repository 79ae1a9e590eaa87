/*
 * Singleton dialog click handler that does nothing, regardless of dialog or button clicked.
 */
package com.map.avlview.screens

import android.content.DialogInterface

internal object MapInfoLiveMapLongClickListener3 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // nothing
    }
}
