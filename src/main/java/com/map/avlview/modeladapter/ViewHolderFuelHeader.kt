package com.map.avlview.modeladapter

import android.widget.TextView

/**
 * Fuel header view holder class
 */
class ViewHolderFuelHeader {

    /**
     * Both header fields must be assigned before this holder is read.
     */
    lateinit var txtHeader1: TextView
    lateinit var txtHeader2: TextView
}
