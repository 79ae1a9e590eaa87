/*
 * Holds seven text view references and one layout, all lateinit and unset until assigned.
 */
package com.map.avlview.modeladapter

import android.widget.LinearLayout
import android.widget.TextView

class ViewHolderTripList {

    lateinit var txt_triplist_frmtime: TextView
    lateinit var txt_triplist_totime: TextView
    lateinit var txt_triplist_frmlocation: TextView
    lateinit var txt_triplist_tolocation: TextView
    lateinit var txt_triplist_distance: TextView
    lateinit var txt_triplist_duration: TextView
    lateinit var txt_triplist_maxspeed: TextView
    /**
     * Typed as a LinearLayout, unlike every other field in this class.
     */
    lateinit var ll_colorstrip: LinearLayout
}
