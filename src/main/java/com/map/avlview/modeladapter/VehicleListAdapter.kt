/*
 * Binds a nullable list of vehicle entries to swipeable list rows and turns row taps into calls on
 * the hosting VehicleList screen. getView inflates a new row on every call, fills the status icon,
 * ignition text and duration fields from the entry, and attaches three click targets. Each click
 * handler first copies the chosen entry, its odometer_reading and its vehicleType into
 * SharedUtilityFunctions globals, then calls the matching screen callback. The global values are
 * therefore already set when that callback runs. Swipe listeners on every row share swipeList, so
 * that opening one row closes the others it tracks.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.daimajia.swipe.SwipeLayout
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.VehicleListView
import com.map.avlview.screens.VehicleList

import java.util.ArrayList

/**
 * Clicks reach the screen only when context is a VehicleList; with any other Context, the globals
 * are still written but no callback runs.
 */
class VehicleListAdapter(
    private val context: Context,
    private val vehicleList: List<VehicleListView?>?
) :
    BaseAdapter() {
    /**
     * Filled by onOpen and scanned by onStartOpen. It is shared by every row this adapter has
     * built.
     */
    var swipeList: ArrayList<SwipeLayout> = ArrayList<SwipeLayout>()
    override fun getCount(): Int {
        // A null list yields zero rows, so the ListView never asks for a view.
        return vehicleList?.size ?: 0
    }

    override fun getItem(position: Int): VehicleListView? {
        // May return null, because the list's elements are nullable.
        return vehicleList?.get(position)
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it does not follow an entry if the list is reordered.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is ignored, so every call inflates a new row with a new holder. No listener
        // or text carries over from a recycled row.
        val holder = ViewHolderVehicleList()
        val rowView: View
        rowView = LayoutInflater.from(context).inflate(R.layout.vehiclelist_row_item, parent, false)
        holder.img_vehlist_status = rowView
            .findViewById<View>(R.id.img_vehlist_status) as ImageView
        holder.txt_vehlist_vehname = rowView
            .findViewById(R.id.txt_vehlist_vehname) as TextView
        holder.txt_vehlist_platenumber = rowView
            .findViewById(R.id.txt_vehlist_platenumber) as TextView
        holder.txt_vehlist_vehstatus = rowView
            .findViewById(R.id.txt_vehlist_vehstatus) as TextView
        holder.txt_vehlist_ignitionstatus = rowView
            .findViewById(R.id.txt_vehlist_ignitionstatus) as TextView
        holder.txt_vehlist_vehstatusVal = rowView
            .findViewById(R.id.txt_vehlist_vehstatusVal) as TextView
        holder.txt_vehlist_lastupdate = rowView
            .findViewById(R.id.txt_vehlist_lastupdate) as TextView
        holder.txt_vehlist_ignitiondur = rowView
            .findViewById(R.id.txt_vehlist_ignitiondur) as TextView
        holder.txt_vehlist_distcovered = rowView
            .findViewById(R.id.txt_vehlist_distcovered) as TextView
        holder.txt_vehlist_hrsplied = rowView
            .findViewById(R.id.txt_vehlist_hrsplied) as TextView
        holder.ll_vehlist = rowView.findViewById(R.id.ll_vehlist) as LinearLayout
        holder.btn_playlive = rowView.findViewById<View>(R.id.ll_playlive) as LinearLayout
        holder.btn_play_history = rowView.findViewById<View>(R.id.ll_playhistory) as LinearLayout
        holder.listviewfront = rowView.findViewById<View>(R.id.ll_front) as LinearLayout
        // If the entry is null, the name and plate are set to null text. The status line keeps the
        // default moving string, and the icon and ignition views keep their layout defaults.
        val vehicleListView = vehicleList?.get(position)
        holder.txt_vehlist_vehname.text = vehicleListView?.vehicleDisplayName
        holder.txt_vehlist_platenumber.text = vehicleListView?.plateNumber
        // This default survives only for a null entry; every non-null branch below replaces it
        // with a string that has a trailing space.
        var vehstatus: String =
            context.resources.getString(R.string.lang_vehstatus_moving)
        if (vehicleListView != null) {
            val disconnected = vehicleListView.disconnected
            if (disconnected != null) {
                // Matching is by substring in the order grey, blue, green, red, and the first
                // match wins. For example, "x-green" gives a green icon with the moving label,
                // while null or an unmatched value gives a gray icon with the delayed-update
                // label.
                if (disconnected.contains("grey")) {
                    holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_gray)
                    vehstatus = context.resources.getString(R.string.lang_delay_updatefor) + " "
                } else if (disconnected.contains("blue")) {
                    holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_blue)
                    vehstatus = context.resources.getString(R.string.lang_text_idlingfor) + " "
                } else if (disconnected.contains("green")) {
                    holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_green)
                    vehstatus = context.resources.getString(R.string.lang_vehstatus_moving) + " "
                } else if (disconnected.contains("red")) {
                    holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_red)
                    vehstatus = context.resources.getString(R.string.lang_text_stoppedfor) + " "
                } else {
                    holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_gray)
                    vehstatus = context.resources.getString(R.string.lang_delay_updatefor) + " "
                }
            } else {
                holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_gray)
                vehstatus =
                    context.resources.getString(R.string.lang_delay_updatefor) + " "
            }
            if (vehicleListView.ignitionOn != null) {
                // The red check must come first, because "ignition-icon" is contained in
                // "ignition-icon-red". If the order were swapped, red values would show On.
                // "ignition-icon" alone gives On in the accent colour, and anything else gives Off
                // in red.
                if (vehicleListView.ignitionOn!!.trim()
                        .indexOf("ignition-icon-red", 0) > -1) {
                    holder.txt_vehlist_ignitionstatus.text = " " + context.resources.getString(R.string.lang_off)
                    holder.txt_vehlist_ignitionstatus.setTextColor(Color.RED)
                } else {
                    if (vehicleListView.ignitionOn!!.trim()
                            .indexOf("ignition-icon", 0) > -1) {
                        holder.txt_vehlist_ignitionstatus.text = " " + context.resources.getString(R.string.lang_on)
                        holder.txt_vehlist_ignitionstatus
                            .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    } else {
                        holder.txt_vehlist_ignitionstatus.text =
                            " " + context.resources.getString(R.string.lang_off)
                        holder.txt_vehlist_ignitionstatus.setTextColor(Color.RED)
                    }
                }
            } else {
                holder.txt_vehlist_ignitionstatus.text =
                    " " + context.resources.getString(R.string.lang_off)
                holder.txt_vehlist_ignitionstatus.setTextColor(Color.RED)
            }
        }
        holder.txt_vehlist_vehstatus.text = vehstatus
        // Parentheses are mirrored for right-to-left Arabic text
        when (SharedUtilityFunctions.lang) {
            "ar" -> if (vehicleListView != null) holder.txt_vehlist_vehstatusVal.text =
                " )" + vehicleListView.movDur
            else -> if (vehicleListView != null) holder.txt_vehlist_vehstatusVal.text =
                vehicleListView.movDur
                    .toString() + " ("
        }
        // Completes the bracket opened on vehstatusVal, so the two views read together as "movDur
        // (lastUpdate)". In Arabic, the brackets sit on the opposite ends.
        when (SharedUtilityFunctions.lang) {
            "ar" -> if (vehicleListView != null) holder.txt_vehlist_lastupdate.text =
                "(" + vehicleListView.lastUpdate
            else -> if (vehicleListView != null) holder.txt_vehlist_lastupdate.text =
                vehicleListView.lastUpdate
                    .toString() + ")"
        }
        holder.txt_vehlist_ignitiondur.text = vehicleListView?.igDur
        // Calling toString on a null-safe chain gives the literal text "null" when the entry or
        // the field is null.
        holder.txt_vehlist_distcovered.text = vehicleListView?.distance_covered.toString()
        holder.txt_vehlist_hrsplied.text = vehicleListView?.hoursPlied.toString()
        // Must be assigned before showMode is set and before setSwipeViewFeatures uses it below.
        holder.swipeLayout = rowView.findViewById(R.id.swipe_layout)
        rowView.tag = holder
        holder.swipeLayout.showMode = SwipeLayout.ShowMode.LayDown
        // Each listener captures the position at bind time. Rows are never reused, so the captured
        // position always matches the row it belongs to.
        holder.btn_playlive.setOnClickListener(onPlayLiveListener(position, holder))
        context.isRestricted
        holder.btn_play_history.setOnClickListener(onPlayHistoryListener(position, holder))
        holder.listviewfront.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onListViewFrontClickListener(position, holder)
            }
        })
        // Every inflated row registers its own listener, but all of them read and write the single
        // adapter-wide swipeList.
        setSwipeViewFeatures(holder.swipeLayout)
        return rowView
    }

    /**
     * Writes the three globals with null-safe reads, so a null entry clears them to null before
     * the screen is notified.
     */
    fun onListViewFrontClickListener(position: Int, holder: ViewHolderVehicleList) {
        val vehicleListView = vehicleList?.get(position)
        SharedUtilityFunctions.gCurrentVehicle = vehicleListView
        SharedUtilityFunctions.gOdometer = vehicleListView?.odometer_reading
        SharedUtilityFunctions.vehicleType = vehicleListView?.vehicleType
        if (context is VehicleList) {
            context.onListViewFrontClick()
        }
    }

    /**
     * Does the same global writes as the front-row tap and only differs in the callback. Any
     * change to what is stored must be made in all three handlers.
     */
    private fun onPlayHistoryListener(
        position: Int,
        holder: ViewHolderVehicleList
    ): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                val vehicleListView = vehicleList?.get(position)
                SharedUtilityFunctions.gCurrentVehicle = vehicleListView
                SharedUtilityFunctions.gOdometer = vehicleListView?.odometer_reading
                SharedUtilityFunctions.vehicleType = vehicleListView?.vehicleType
                if (context is VehicleList) {
                    context.onListViewPlayHistoryClick()
                }
            }
        }
    }

    /**
     * Mirrors onPlayHistoryListener but calls onListViewPlayLiveClick.
     */
    private fun onPlayLiveListener(
        position: Int,
        holder: ViewHolderVehicleList
    ): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                val vehicleListView = vehicleList?.get(position)
                SharedUtilityFunctions.gCurrentVehicle = vehicleListView
                SharedUtilityFunctions.gOdometer = vehicleListView?.odometer_reading
                SharedUtilityFunctions.vehicleType = vehicleListView?.vehicleType
                if (context is VehicleList) {
                    context.onListViewPlayLiveClick()
                }
            }
        }
    }

    /**
     * Any exception thrown while registering the listener is caught and printed to standard
     * output, and the row is still returned.
     */
    fun setSwipeViewFeatures(swipeLayout: SwipeLayout) {
        try {
            swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
                override fun onStartOpen(layout: SwipeLayout) {
                    // Closes, with animation, every tracked layout except the one starting to
                    // open, so at most one tracked row stays open.
                    for (ItemSwipe in swipeList) {
                        if (ItemSwipe != layout) ItemSwipe.close(true)
                    }
                    // Finishes the open with animation, which in turn triggers onOpen and adds
                    // this layout to swipeList.
                    layout.open(true)
                }

                override fun onOpen(layout: SwipeLayout) {
                    // A layout is added on every open and nothing here removes it. The list
                    // therefore keeps layouts of rows that have scrolled away, and the same layout
                    // can appear more than once.
                    swipeList.add(layout)
                }

                // Left empty; the SwipeListener interface requires every callback to be
                // implemented.
                override fun onStartClose(layout: SwipeLayout) {}
                override fun onClose(layout: SwipeLayout) {}
                override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {}
                override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {}
            })
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }
    }
}
