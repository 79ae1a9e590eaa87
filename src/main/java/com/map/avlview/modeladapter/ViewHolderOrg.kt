/*
 * Caches one organisation row's layout, text views and select image; reading a field before it is
 * set throws.
 */
package com.map.avlview.modeladapter

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

//ViewHolder Class
class ViewHolderOrg {

    lateinit var llOrg: LinearLayout
    lateinit var txtorgName: TextView
    lateinit var txtlastlogged: TextView
    lateinit var imgSelect: ImageView
}
