/*
 * Caches one reminder row's text views and add-reminder layout; each lateinit field must be set
 * before it is read.
 */
package com.map.avlview.modeladapter

import android.widget.LinearLayout
import android.widget.TextView

/**
 * Rem reminder view holder class
 */
class ViewHolderRenReminder {

    lateinit var txtRType: TextView
    lateinit var txtOverdue: TextView
    lateinit var txtaddRemndr: TextView
    lateinit var lladdRemndr: LinearLayout
}
