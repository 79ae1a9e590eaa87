package com.map.avlview.modeladapter

import android.widget.TextView

/**
 * Service log header view holder class
 */
class ViewHolderServLogHeader {
    /**
     * Both header fields must be assigned before this holder is read.
     */
    lateinit var txtHeader1: TextView
    lateinit var txtHeader2: TextView
}
