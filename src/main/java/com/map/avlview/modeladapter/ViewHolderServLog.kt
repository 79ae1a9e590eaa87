package com.map.avlview.modeladapter

import android.widget.TextView

/**
 * Service log view holder class
 */
class ViewHolderServLog {
    /**
     * Each of the three views must be assigned before the row binds.
     */
    lateinit var txtServtype: TextView
    lateinit var txtslAmount: TextView
    lateinit var txtslInfo: TextView
}
