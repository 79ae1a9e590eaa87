/*
 * Reacts to each new trip list for TripHistoryList. A non-empty list is stored on the screen and
 * in SharedUtilityFunctions, drawn in the list and the map, and summed into total kilometres and
 * duration with the date and time range; then the progress indicator is closed. An empty list
 * hides the sliding panel and shows a message chosen by hist_opt. That message's OK button returns
 * to the options screen through TripHistoryListDialogClickListener. A null list changes nothing.
 */
package com.map.avlview.screens

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.TrackListMob
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.text.SimpleDateFormat
import java.util.Locale

internal class TripHistoryListObserver(val screen: TripHistoryList) : Observer<List<TrackListMob>?> {
    override fun onChanged(tracklist: List<TrackListMob>?) {
        // Stays empty when hist_opt matches none of the cases below, which leaves the dialog with
        // a blank title.
        var finalmsg = ""
        if (tracklist != null) {
            // Assigned before the size check, so an empty list also replaces the screen's previous
            // trips.
            screen.tracklist = tracklist

            if (tracklist.size > 0) {

                screen.setTripColor(tracklist)

                SharedUtilityFunctions.tracklist = screen.tracklist

                screen.showInListView(tracklist)

                // distMtr values are summed in metres and shown as kilometres with two decimals.
                // For example, 1500 and 2750 give 4250, shown as 4.25 plus the km string, using
                // the default locale's decimal separator.
                var tot_distance: Long = 0
                for (item in tracklist) {
                    tot_distance += item.distMtr
                }

                var tot_duration: Double = 0.0
                for (item in tracklist) {
                    tot_duration += item.dur
                }

                screen.txt_tot_distance_map.text =
                    String.format("%.2f", (tot_distance.toDouble() / 1000.00)) +
                        " " + screen.resources.getString(R.string.lang_text_km)
                screen.txt_tot_duration_map.text =
                    screen.getFormattedDuration(tot_duration)

                // Option C uses the display times kept globally; every other option uses the
                // screen's own fromtme and totme.
                if(SharedUtilityFunctions.hist_opt == "C") {
                    screen.txt_frmto_time_map.text =
                        SharedUtilityFunctions.frmtme_disp + "-" + SharedUtilityFunctions.totme_disp

                }else{
                    screen.txt_frmto_time_map.text =
                        screen.fromtme + "-" + screen.totme

                }
                screen.txt_frmto_date_map.text =
                    SharedUtilityFunctions.dateDispalyFomatddmmmyyyy.format(SharedUtilityFunctions.hist_dt)

                screen.showInMapview()

                screen.dismissProgress()

            } else {
                screen.mLayout.panelState = SlidingUpPanelLayout.PanelState.HIDDEN

                // tempDate must be set and must match dateFomat_Slash; the !! throws when it is
                // null. The result is shown as the abbreviated month name and the day, in the
                // device locale.
                val date = SharedUtilityFunctions.dateFomat_Slash.parse(screen.tempDate!!)


                val mm: String = SimpleDateFormat("MMM", Locale.getDefault()).format(date)
                val dd: String = SimpleDateFormat("dd", Locale.getDefault()).format(date)
                val date_dis = mm + " "+  dd.padStart(2,'0')

                if(SharedUtilityFunctions.hist_opt== "1"){
                    finalmsg = screen.resources.getString(R.string.lang_err_no_hist_1_hr)
                }
                // For options 2 and 4, the option text itself is the hour count put into the
                // @[hour] slot.
                if(SharedUtilityFunctions.hist_opt== "2" || SharedUtilityFunctions.hist_opt== "4"){
                    finalmsg = screen.resources.getString(R.string.lang_err_no_hist_2_4_hr)
                    val hr = SharedUtilityFunctions.hist_opt
                    finalmsg = finalmsg.replace("@[hour]", hr)
                }
                if(SharedUtilityFunctions.hist_opt== "T"){
                    finalmsg = screen.resources.getString(R.string.lang_err_no_hist_date)
                    finalmsg = finalmsg.replace("@[date]", date_dis)
                }
                if(SharedUtilityFunctions.hist_opt== "Y"){
                    finalmsg = screen.resources.getString(R.string.lang_err_no_hist_date)
                    finalmsg = finalmsg.replace("@[date]", date_dis)
                }
                if(SharedUtilityFunctions.hist_opt== "C"){
                    finalmsg = screen.resources.getString(R.string.lang_err_no_hist_cust_date)
                }
                val builder: AlertDialog.Builder = AlertDialog.Builder(screen)
                // Because the dialog is cancelable, dismissing it with back closes it without the
                // OK listener's move to TripHistoryOptions.
                builder.setCancelable(true)
                builder.setTitle(finalmsg)
                builder.setPositiveButton(
                    screen.getResources().getString(R.string.lang_ok),
                    TripHistoryListDialogClickListener(this)
                )
                screen.dialog.dismiss()
                builder.show()

            }
        }
    }

}
