/*
 * Handles OK on the empty-history dialog: it replaces the observer's TripHistoryList screen with
 * TripHistoryOptions, finishing the list first, and ignores both arguments.
 */
package com.map.avlview.screens

import android.content.DialogInterface
import android.content.Intent

internal class TripHistoryListDialogClickListener(private val observer: TripHistoryListObserver) :
    DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) {

        observer.screen.intent =
            Intent(observer.screen, TripHistoryOptions::class.java)
        observer.screen.finish()
        observer.screen.startActivity(observer.screen.intent)

    }
}
