/*
 * Holds the four views of one service-type row: a description, two images and a checkbox. All four
 * are assigned after construction.
 */
package com.map.avlview.modeladapter

import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

/**
 * Service type view holder class
 */
class ViewHolderServType {

    /**
     * These are lateinit, so reading one before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var txtServTypeDesc: TextView
    lateinit var ImgPersonnel: ImageView
    lateinit var ImgPersonnelb: ImageView
    lateinit var chkServType: CheckBox

}
