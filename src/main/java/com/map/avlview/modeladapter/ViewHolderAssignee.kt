package com.map.avlview.modeladapter

import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

/**
 * Assignee view holder class
 */
class ViewHolderAssignee {

    /**
     * These are lateinit, so reading one before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var txtAssignee: TextView
    lateinit var ImgPersonnel: ImageView
    lateinit var ImgPersonnelb: ImageView
    lateinit var ck1: CheckBox

}
