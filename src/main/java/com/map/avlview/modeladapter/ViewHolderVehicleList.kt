/*
 * Holds a SwipeLayout from the daimajia swipe library plus image, text and layout view references,
 * all lateinit, so each must be assigned before it is read.
 */
package com.map.avlview.modeladapter

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.daimajia.swipe.SwipeLayout

class ViewHolderVehicleList {
    /**
     * Typed as the library's SwipeLayout, so only a view of that class can be assigned.
     */
    lateinit var swipeLayout : SwipeLayout
    lateinit var img_vehlist_status: ImageView
    lateinit var txt_vehlist_vehname: TextView
    lateinit var txt_vehlist_platenumber: TextView
    lateinit var txt_vehlist_vehstatus: TextView
    lateinit var txt_vehlist_vehstatusVal: TextView
    lateinit var txt_vehlist_lastupdate: TextView
    lateinit var txt_vehlist_ignitionstatus: TextView
    lateinit var txt_vehlist_ignitiondur: TextView
    lateinit var txt_vehlist_distcovered: TextView
    lateinit var txt_vehlist_hrsplied: TextView
    lateinit var ll_vehlist: LinearLayout

    /**
     * These three are typed as LinearLayout rather than Button, so only LinearLayout views can be
     * assigned to them.
     */
    lateinit var btn_playlive: LinearLayout
    lateinit var btn_play_history: LinearLayout
    lateinit var listviewfront: LinearLayout
}
