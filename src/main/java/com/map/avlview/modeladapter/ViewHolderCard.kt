/*
 * Caches one card row's image and text views for reuse as a row tag; each field must be set before
 * being read.
 */
package com.map.avlview.modeladapter

import android.widget.ImageView
import android.widget.TextView

/**
 * Card view holder class
 */
class ViewHolderCard {

    lateinit var imgCard: ImageView
    lateinit var txtCard: TextView
    lateinit var txtexpiry: TextView
    lateinit var txtRemove: TextView
    lateinit var imgSelect: ImageView
}
