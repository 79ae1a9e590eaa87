/*
 * Groups four view references, all lateinit, so reading any of them before assigning it throws.
 */
package com.map.avlview.modeladapter

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class ViewHolderSubCntry {
    lateinit var imgFlag: ImageView
    lateinit var txtCountry: TextView
    lateinit var imgSelect: ImageView
    lateinit var llsubcntry: LinearLayout
}
