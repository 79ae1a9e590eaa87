/*
 * Lists recorded trips, one row per TrackListMob, with a colored strip, start and end times and
 * places, distance, duration and top speed. getView reuses the passed row and its
 * ViewHolderTripList tag, or it inflates trip_historylist_rowitem_layout and fills a new holder.
 * getFormattedDuration turns the millisecond duration into a short day/hour or hour/minute text.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.map.avlview.R
import com.map.avlview.model.TrackListMob

class TripHistoryListAdapter(private val context: Context,
                             private val trackListMob: List<TrackListMob>) : BaseAdapter() {
    override fun getCount(): Int {
        return trackListMob.size
    }

    override fun getItem(position: Int): TrackListMob {
        return trackListMob[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, vi: View?, parent: ViewGroup): View? {
        var vview: View? = vi
        try {
            // The holder is a local variable, so it always belongs to the row being bound, not to
            // a shared field.
            var holder: ViewHolderTripList
            if (vview == null) {
                vview = LayoutInflater.from(context).inflate(R.layout.trip_historylist_rowitem_layout, parent, false)
                holder = ViewHolderTripList()
                holder.ll_colorstrip = vview.findViewById<LinearLayout>(R.id.ll_colorstrip)
                holder.txt_triplist_frmtime = vview.findViewById<TextView>(R.id.txt_frm_time)
                holder.txt_triplist_frmlocation = vview.findViewById<TextView>(R.id.txt_frm_location)
                holder.txt_triplist_totime = vview.findViewById<TextView>(R.id.txt_to_time)
                holder.txt_triplist_tolocation = vview.findViewById<TextView>(R.id.txt_to_location)
                holder.txt_triplist_distance = vview.findViewById<TextView>(R.id.txt_distance)
                holder.txt_triplist_duration = vview.findViewById<TextView>(R.id.txt_duration)
                holder.txt_triplist_maxspeed = vview.findViewById<TextView>(R.id.txt_maxspeed)
                vview.tag = holder
            } else {
                holder = vview.tag as ViewHolderTripList
            }
            val item = trackListMob[position]
            // Color.parseColor throws on color text it cannot read. Because it runs first, the
            // catch then skips all the text assignments below for that row.
            holder.ll_colorstrip.setBackgroundColor(Color.parseColor(item.stripColor))
            holder.txt_triplist_frmtime.text = item.frmTm
            holder.txt_triplist_frmlocation.text = item.frmLoc
            holder.txt_triplist_totime.text = item.toTm
            holder.txt_triplist_tolocation.text = item.toLoc
            // Distance and top speed are shown through their plain toString, followed by a space
            // and the localized km or km/h string.
            holder.txt_triplist_distance.text = item.dist.toString() + " " + context.resources.getString(R.string.lang_text_km)
            holder.txt_triplist_duration.text = getFormattedDuration(item.dur)
            holder.txt_triplist_maxspeed.text = item.maxSp.toString() + " " + context.resources.getString(R.string.lang_kmperhr)
        } catch (ex: java.lang.Exception) {
        }
        // Any error is dropped, and the row is returned as far as it was bound.
        return vview
    }

    /**
     * timeMs is read as milliseconds. For example, 3,723,000 gives "1h 2m " and 90,061,000 gives
     * "1d 1h ". Once the total reaches 24 hours, days replace minutes, and the result always ends
     * with a space.
     */
    fun getFormattedDuration(timeMs: Double): String {
        val sec = (timeMs / 1000).toInt() % 60
        val min = (timeMs / (1000 * 60) % 60).toInt()
        // Hours wrap at 24; for example, 86,400,000 gives days 1, hours 0 and the text "1d 0h ".
        val hours = (timeMs / (1000 * 60 * 60) % 24).toInt()
        // The conversions truncate toward zero, so a negative input gives days 0 and negative
        // parts; for example, -60,000 gives "0h -1m ".
        val days = (timeMs / (1000 * 60 * 60 * 24)).toInt()
        return if (days > 0) {
            "$days" + "d " + hours + "h "
        } else {
            "$hours" + "h " + min + "m "
        }
    }
}
