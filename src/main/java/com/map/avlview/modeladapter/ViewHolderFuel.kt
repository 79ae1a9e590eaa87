/*
 * Caches one fuel row's text views and attachment image, so a reused row needs no fresh view
 * lookups.
 */
package com.map.avlview.modeladapter

import android.widget.ImageView
import android.widget.TextView

/**
 * Fuel view holder class
 */
class ViewHolderFuel {
    lateinit var txtInfo: TextView
    lateinit var txtDate: TextView
    lateinit var txtlitres: TextView
    lateinit var txtCost: TextView
    lateinit var img_attachment: ImageView
}
